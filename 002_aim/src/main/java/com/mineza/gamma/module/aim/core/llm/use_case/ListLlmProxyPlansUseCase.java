/*
 * Returns the plans of one LLM proxy as the lookup service finds them for the given user and
 * context. An empty Optional from the lookup becomes LlmProxyNotFoundException with the proxy id.
 * A present but empty list is returned as an empty plan list.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

/** Use case that lists the plans of an LLM proxy. */
@UseCase
@AllArgsConstructor
public class ListLlmProxyPlansUseCase {

    private final LlmProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        List<LlmProxyPlan> plans = lookupService
            .findPlans(input.executionContext(), input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));
        return new Output(plans);
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId) {}

    public record Output(List<LlmProxyPlan> plans) {}
}
