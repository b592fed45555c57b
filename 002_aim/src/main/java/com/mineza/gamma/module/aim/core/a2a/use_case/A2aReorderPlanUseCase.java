/*
 * Moves one plan of an A2A proxy to a requested position on behalf of a caller. The plan is looked
 * up within the caller's view, the plan lifecycle service applies the new order, and the plan is
 * returned with the order that service reports.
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
public class A2aReorderPlanUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId, String planId, int order) {}

    public record Output(A2aProxyPlan plan) {}

    public Output execute(Input input) {
        var plan = requirePlan(input);
        // The current status is passed along with the requested order, so the lifecycle service
        // can take the plan's state into account.
        var newOrder = planLifecycle.reorder(
            input.a2aProxyId(),
            input.planId(),
            plan.status(),
            input.order(),
            input.executionContext(),
            input.userId()
        );
        // The returned order, not input.order(), is applied, because the service may settle on a
        // different value.
        return new Output(plan.withOrder(newOrder));
    }

    private A2aProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.isAdmin(), input.userId(), input.a2aProxyId(), input.planId())
            .orElseThrow(() -> new A2aPlanNotFoundException(input.a2aProxyId(), input.planId()));
    }
}
