/*
 * Publishes one plan of an A2A proxy on behalf of a caller. The plan is found within the caller's
 * view and handed to the plan lifecycle service along with its current status and a check that its
 * OAuth2 resource is declared. The plan is returned with the published status.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aOAuth2ResourceValidator;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aPlanNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class A2aPublishPlanUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId, String planId) {}

    public record Output(A2aProxyPlan plan) {}

    public Output execute(Input input) {
        var plan = requirePlan(input);
        // The OAuth2 check is supplied as a callback, so the lifecycle service decides whether and
        // when it runs. The check uses the security stored on the loaded plan, not any input from
        // the request.
        var publishedStatus = planLifecycle.publish(
            input.a2aProxyId(),
            input.planId(),
            plan.status(),
            input.executionContext(),
            input.userId(),
            () -> A2aOAuth2ResourceValidator.ensureOAuth2ResourceDeclared(
                lookupService,
                input.executionContext(),
                input.isAdmin(),
                input.userId(),
                input.a2aProxyId(),
                plan.security()
            )
        );
        // Only the status is updated on the loaded copy; the other fields keep the values read
        // before publishing.
        return new Output(plan.withStatus(publishedStatus));
    }

    private A2aProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.isAdmin(), input.userId(), input.a2aProxyId(), input.planId())
            .orElseThrow(() -> new A2aPlanNotFoundException(input.a2aProxyId(), input.planId()));
    }
}
