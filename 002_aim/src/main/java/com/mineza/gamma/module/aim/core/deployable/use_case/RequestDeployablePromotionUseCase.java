/*
 * Checks that a deployable of the given kind may be promoted, then asks the promotion port to
 * promote it to the target whose Cockpit ID matches the request. The guard's eligibility result
 * decides whether the flow goes on, so the target list is fetched only after requireEligible
 * returns. The available targets are those the port lists for the caller's organization and
 * environment.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployablePromotionGuardDomainService;
import com.mineza.gamma.module.aim.core.deployable.exception.PromotionTargetNotAvailableException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionTarget;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * Requests promotion of a deployable toward a target environment identified
 * by its Cockpit ID.
 *
 * <p>Eligibility is resolved up front and passed to
 * {@link DeployablePromotionGuardDomainService#requireEligible} before the
 * target environment is looked up.
 */
@UseCase
@AllArgsConstructor
public class RequestDeployablePromotionUseCase {

    private final DeployablePromotionGuardDomainService promotionGuard;
    private final ApimPromotionPort apimPromotionPort;

    public void execute(Input input) {
        var ctx = input.executionContext();
        var eligibility = promotionGuard.eligibilityOf(input.kind(), input.apiId(), ctx);
        promotionGuard.requireEligible(eligibility);
        // Targets are listed with an empty set as the last argument. The first target whose
        // cockpitId equals the requested ID wins. If none matches,
        // PromotionTargetNotAvailableException is thrown with the requested ID.
        PromotionTarget target = apimPromotionPort
            .listTargets(ctx.getOrganizationId(), ctx.getEnvironmentId(), Set.of())
            .stream()
            .filter(t -> t.cockpitId().equals(input.targetEnvCockpitId()))
            .findFirst()
            .orElseThrow(() -> new PromotionTargetNotAvailableException(input.targetEnvCockpitId()));
        // This is reached only with a resolved target, and the user ID is passed along with the
        // promotion request as given.
        apimPromotionPort.requestPromotion(ctx, input.apiId(), target, input.userId());
    }

    public record Input(DeployableKind kind, String apiId, String targetEnvCockpitId, ExecutionContext executionContext, String userId) {}
}
