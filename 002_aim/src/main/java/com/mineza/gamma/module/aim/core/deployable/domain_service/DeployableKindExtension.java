package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionRequirement;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Extension point for a deployable kind's backend-specific handling.
 *
 * <p>Callers fan out via {@link DeployableKindExtensionsDomainService}, which routes to the
 * extension registered for the targeted deployable's {@link DeployableKind} — no caller switches
 * on kind. Every method has a no-op default so an extension overrides only what its backend needs.
 */
public interface DeployableKindExtension {
    /** The deployable kind whose handling this extension owns. */
    DeployableKind kind();

    /**
     * The effect applied once the ingress API is deployed or started. {@link #NOTHING} for
     * kinds that have none.
     */
    @FunctionalInterface
    interface AfterGoingLive {
        /** No effect after a successful ingress-API deploy/start. */
        AfterGoingLive NOTHING = () -> {};

        /** Applies the kind's after-going-live effect. */
        void run();
    }

    /**
     * Runs before a deploy, and returns the task to apply once the ingress API is deployed.
     */
    default AfterGoingLive beforeDeploy(String apiId, ExecutionContext executionContext, String userId) {
        // The default never returns null, so a caller that uses only the defaults can always run
        // the result; the shared NOTHING instance does nothing.
        return AfterGoingLive.NOTHING;
    }

    /**
     * Runs before a start, and returns the task to apply once the ingress API is started.
     */
    default AfterGoingLive beforeStart(String apiId, ExecutionContext executionContext, String userId) {
        return AfterGoingLive.NOTHING;
    }

    /** The promotion requirements this kind adds. */
    default List<PromotionRequirement> promotionRequirements(String apiId, String environmentId) {
        // An immutable empty list, so callers can add nothing to it; a kind with no override
        // contributes no promotion requirements.
        return List.of();
    }

    /**
     * Runs before a rollback to the given event.
     */
    default void beforeRollback(String apiId, String eventId, ExecutionContext executionContext) {}

    /**
     * Runs after a rollback.
     */
    default void afterRollback(String apiId, ExecutionContext executionContext) {}

    /**
     * Runs before the deployable's general information is read.
     *
     * @param isAdmin whether the caller is an administrator
     */
    default void beforeGetGeneral(String apiId, ExecutionContext executionContext, String userId, boolean isAdmin) {}
}
