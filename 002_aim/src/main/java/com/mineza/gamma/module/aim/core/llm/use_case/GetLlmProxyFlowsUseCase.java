/*
 * Returns the flows of an LLM proxy, fetched for the calling user through the lookup service's
 * flow query.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyFlows;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetLlmProxyFlowsUseCase {

    private final LlmProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        // findFlows returns an Optional, and an empty result becomes LlmProxyNotFoundException
        // carrying the requested id. No separate findById check is made here, unlike the other
        // read use cases.
        LlmProxyFlows flows = lookupService
            .findFlows(input.executionContext(), input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));
        return new Output(flows);
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId) {}

    public record Output(LlmProxyFlows flows) {}
}
