/*
 * Closes one plan of an LLM proxy in two ordered steps. The plan is first loaded through the
 * lookup service, and its current status is then passed with the ids to the plan lifecycle
 * service. The status that service returns is copied onto the loaded plan for the response, and
 * the plan is not read again.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmPlanNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/** Use case that closes a plan of an LLM proxy. */
@UseCase
@AllArgsConstructor
public class LlmClosePlanUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;

    public Output execute(Input input) {
        // This throws before any lifecycle call when the plan is not found, so nothing is changed
        // for an unknown plan.
        LlmProxyPlan plan = requirePlan(input);
        PlanStatus status = planLifecycle.close(
            input.llmProxyId(),
            input.planId(),
            plan.status(),
            input.executionContext(),
            input.user().id()
        );
        // Only the status is updated; every other field is the one read in requirePlan.
        return new Output(plan.withStatus(status));
    }

    /**
     * This raises LlmPlanNotFoundException with both the plan id and the proxy id when the lookup
     * returns an empty Optional.
     */
    private LlmProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.user(), input.llmProxyId(), input.planId())
            .orElseThrow(() -> new LlmPlanNotFoundException(input.planId(), input.llmProxyId()));
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId, String planId) {}

    public record Output(LlmProxyPlan plan) {}
}
