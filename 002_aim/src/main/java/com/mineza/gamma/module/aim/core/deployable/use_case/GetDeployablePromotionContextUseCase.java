/*
 * Builds a deployable's promotion context in two stages. First the promotion guard decides whether
 * the deployable of the given kind is eligible. Only when it is are the promotion targets fetched
 * from the APIM promotion port and the kind's extension requirements resolved. An ineligible
 * result returns early with empty target and requirement lists, so the output holds the
 * eligibility and two non-null lists on both paths.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtensionsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployablePromotionGuardDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePromotionContext;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePromotionEligibility;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionRequirement;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionTarget;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * Use case getting the deployable's promotion context: eligibility, the targets to promote to, and the extension
 * requirements of the deployable's kind.
 */
@UseCase
@AllArgsConstructor
public class GetDeployablePromotionContextUseCase {

    private final DeployablePromotionGuardDomainService promotionGuard;

    private final ApimPromotionPort apimPromotionPort;

    private final DeployableKindExtensionsDomainService kindExtensions;

    public record Input(DeployableKind kind, String apiId, ExecutionContext executionContext) {}

    public record Output(DeployablePromotionContext context) {}

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();

        // Eligibility is checked before any port lookup, so an ineligible deployable triggers no
        // target or requirement queries.
        DeployablePromotionEligibility eligibility = promotionGuard.eligibilityOf(input.kind(), input.apiId(), ctx);
        if (!eligibility.eligible()) {
            // List.of() is used instead of null, so callers can iterate targets and requirements
            // on this path without null checks.
            return new Output(new DeployablePromotionContext(eligibility, List.of(), List.of()));
        }

        // The ids of targets that already have a pending promotion for this api are passed to
        // listTargets together with the organization and environment from the context.
        Set<String> pendingTargetIds = apimPromotionPort.listPendingTargetCockpitIds(input.apiId());
        List<PromotionTarget> targets = apimPromotionPort.listTargets(ctx.getOrganizationId(), ctx.getEnvironmentId(), pendingTargetIds);
        // Requirements come from the extension set resolved for the kind and are evaluated against
        // this api in the caller's environment.
        List<PromotionRequirement> requirements = kindExtensions
            .forKind(input.kind())
            .promotionRequirements(input.apiId(), ctx.getEnvironmentId());

        return new Output(new DeployablePromotionContext(eligibility, targets, requirements));
    }
}
