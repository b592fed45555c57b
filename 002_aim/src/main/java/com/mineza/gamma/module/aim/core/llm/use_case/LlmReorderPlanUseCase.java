/*
 * Moves one plan of an LLM proxy to a requested position. The plan is loaded first, and its status
 * and the requested order are passed to the lifecycle service. The order that service returns,
 * which may differ from the one requested, is set on the loaded plan for the response.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmPlanNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/** Use case that reorders a plan of an LLM proxy. */
@UseCase
@AllArgsConstructor
public class LlmReorderPlanUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public Output execute(Input input) {
        // Throws LlmPlanNotFoundException before any reorder when the plan is not found.
        LlmProxyPlan plan = requirePlan(input);
        int order = planLifecycle.reorder(
            input.llmProxyId(),
            input.planId(),
            plan.status(),
            input.order(),
            input.executionContext(),
            input.user().id()
        );
        // The returned order is used rather than input.order(), so the response shows whatever
        // position the lifecycle service settled on.
        return new Output(plan.withOrder(order));
    }

    /**
     * An empty Optional from the lookup becomes LlmPlanNotFoundException with both ids.
     */
    private LlmProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.user(), input.llmProxyId(), input.planId())
            .orElseThrow(() -> new LlmPlanNotFoundException(input.planId(), input.llmProxyId()));
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId, String planId, int order) {}

    public record Output(LlmProxyPlan plan) {}
}
