package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.deployable.exception.DeployablePromotionNotAllowedException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePromotionBlockReason;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePromotionEligibility;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionSubject;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Core decision of whether a deployable may be promoted to another environment.
 *
 * <p>A deployable is promotable when it is neither Kubernetes-managed, DEPRECATED nor ARCHIVED,
 * and is not awaiting review. A blocked answer carries a {@link DeployablePromotionBlockReason}.
 */
@AllArgsConstructor
@DomainService
public class DeployablePromotionGuardDomainService {

    private final ApimPromotionPort apimPromotionPort;

    /**
     * Resolves whether the targeted deployable may be promoted.
     *
     * @param kind the kind the caller targets; a deployable of another kind reads as not found
     * @throws NotFoundDomainException the not-found exception of the targeted kind when the
     *                                 deployable is of another kind
     */
    public DeployablePromotionEligibility eligibilityOf(DeployableKind kind, String apiId, ExecutionContext executionContext) {
        var subject = apimPromotionPort.findSubject(apiId, executionContext);
        // A deployable of another kind is reported with the targeted kind's not-found exception,
        // so a caller scoped to one kind gets not found for it.
        if (subject.kind() != kind) {
            throw notFound(kind, apiId);
        }
        return eligibilityOf(subject);
    }

    /**
     * Bridges an eligibility decision to the exception hierarchy: a blocked decision raises
     * {@link DeployablePromotionNotAllowedException}.
     *
     * @throws DeployablePromotionNotAllowedException when the deployable may not be promoted —
     *                                                see the exception's reason
     */
    public void requireEligible(DeployablePromotionEligibility eligibility) {
        // reason() is read only for a blocked decision.
        if (!eligibility.eligible()) {
            throw new DeployablePromotionNotAllowedException(eligibility.reason());
        }
    }

    /**
     * The checks run in a fixed order and the first match wins. A Kubernetes-managed deprecated
     * deployable reports KUBERNETES, and a deprecated one awaiting review reports DEPRECATED.
     */
    private static DeployablePromotionEligibility eligibilityOf(PromotionSubject subject) {
        if (subject.kubernetesManaged()) {
            return DeployablePromotionEligibility.blocked(DeployablePromotionBlockReason.KUBERNETES);
        }
        if (subject.lifecycleState() == DeployableGeneral.LifecycleState.DEPRECATED) {
            return DeployablePromotionEligibility.blocked(DeployablePromotionBlockReason.DEPRECATED);
        }
        if (subject.lifecycleState() == DeployableGeneral.LifecycleState.ARCHIVED) {
            return DeployablePromotionEligibility.blocked(DeployablePromotionBlockReason.ARCHIVED);
        }
        if (subject.awaitingReview()) {
            return DeployablePromotionEligibility.blocked(DeployablePromotionBlockReason.AWAITING_REVIEW);
        }
        return DeployablePromotionEligibility.allowed();
    }

    private static RuntimeException notFound(DeployableKind kind, String apiId) {
        // This switch expression has no default, so adding a DeployableKind stops it compiling
        // until the new kind gets its own not-found exception.
        return switch (kind) {
            case LLM -> new LlmProxyNotFoundException(apiId);
            case MCP -> new McpProxyNotFoundException(apiId);
            case A2A -> new A2aProxyNotFoundException(apiId);
        };
    }
}
