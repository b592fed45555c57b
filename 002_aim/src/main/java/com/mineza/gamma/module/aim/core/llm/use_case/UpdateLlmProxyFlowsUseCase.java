/*
 * Updates an LLM proxy's flows by passing the context, user, proxy id and command to the flows
 * write domain service in one call, with no checks or result of its own.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyFlowsWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.model.UpdateLlmProxyFlowsCommand;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/** Updates the flows of an LLM proxy. */
@UseCase
@AllArgsConstructor
public class UpdateLlmProxyFlowsUseCase {

    private final LlmProxyFlowsWriteDomainService flowsWriteDomainService;

    public void execute(Input input) {
        // Nothing here checks the proxy or the command first, so any failure surfaces from this
        // call.
        flowsWriteDomainService.update(input.executionContext(), input.user(), input.llmProxyId(), input.command());
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String llmProxyId,
        UpdateLlmProxyFlowsCommand command
    ) {}
}
