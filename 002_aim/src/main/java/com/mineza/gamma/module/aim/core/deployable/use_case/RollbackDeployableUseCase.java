/*
 * Rolls a deployable back to an earlier event and lets the extension for its kind run around the
 * rollback. The extension is resolved from the API before anything changes, and its beforeRollback
 * hook runs first. The port then performs the rollback and returns the general view, and
 * afterRollback follows. A failure in afterRollback is logged and rethrown, so the caller sees an
 * error even though the rollback itself has already taken effect.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtension;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtensionsDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.AuditedUser;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import org.slf4j.Logger;

@UseCase
public class RollbackDeployableUseCase {

    /**
     * Used only to record an afterRollback failure before it is rethrown.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(RollbackDeployableUseCase.class);

    private final ApimDeployablePort apimDeployablePort;
    private final DeployableKindExtensionsDomainService kindExtensions;

    public RollbackDeployableUseCase(ApimDeployablePort apimDeployablePort, DeployableKindExtensionsDomainService kindExtensions) {
        this.apimDeployablePort = apimDeployablePort;
        this.kindExtensions = kindExtensions;
    }

    public Output execute(Input input) {
        // Guard while the intent still reflects the kind being rolled back, and only then roll back.
        DeployableKindExtension kindExtension = kindExtensions.forApi(input.apiId(), input.executionContext());
        // If this hook throws, the port's rollback is never called, so nothing has changed yet.
        kindExtension.beforeRollback(input.apiId(), input.eventId(), input.executionContext());
        // The rollback result is held and returned only if afterRollback then completes without
        // throwing.
        var general = apimDeployablePort.rollback(input.apiId(), input.eventId(), input.executionContext(), input.user());
        try {
            kindExtension.afterRollback(input.apiId(), input.executionContext());
        } catch (RuntimeException e) {
            // The event is already rolled back: nothing to undo, and rolling back again retries
            // this bookkeeping. Surface the failure instead of reporting a clean rollback.
            log.error("[AIM] API '{}' was rolled back to event '{}' but its intent record was not brought in line; rolling back again retries it.", input.apiId(), input.eventId(), e);
            throw e;
        }
        return new Output(general);
    }

    public record Input(String apiId, String eventId, ExecutionContext executionContext, AuditedUser user) {}

    public record Output(DeployableGeneral general) {}
}
