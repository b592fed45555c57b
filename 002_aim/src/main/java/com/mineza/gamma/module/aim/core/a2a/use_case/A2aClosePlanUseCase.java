/*
 * Closes one plan of an A2A proxy on behalf of a caller. The plan is looked up within the caller's
 * view, the plan lifecycle service closes it starting from its current status, and the plan is
 * returned carrying the resulting status.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aPlanNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class A2aClosePlanUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId, String planId) {}

    public record Output(A2aProxyPlan plan) {}

    public Output execute(Input input) {
        var plan = requirePlan(input);
        // The current status is passed so the lifecycle service can judge the transition, and the
        // status it returns is applied to the plan already loaded, so the plan is not read a
        // second time.
        var closedStatus = planLifecycle.close(input.a2aProxyId(), input.planId(), plan.status(), input.executionContext(), input.userId());
        return new Output(plan.withStatus(closedStatus));
    }

    private A2aProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.isAdmin(), input.userId(), input.a2aProxyId(), input.planId())
            .orElseThrow(() -> new A2aPlanNotFoundException(input.a2aProxyId(), input.planId()));
    }
}
