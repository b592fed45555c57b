/*
 * Returns the entrypoint configuration of an LLM proxy together with its exposed URLs and a
 * degraded flag. The lookup service must first find the proxy for the caller. The read service
 * then does the work, and its three values are copied field by field into Output.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyEntrypointsReadDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetLlmProxyEntrypointsUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyEntrypointsReadDomainService readService;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        lookupService
            .findById(ctx, input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));

        // The read uses only the id and the context, not the user, so access rests solely on the
        // lookup above.
        var read = readService.read(input.llmProxyId(), ctx);
        return new Output(read.entrypointConfig(), read.exposedUrls(), read.degraded());
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId) {}

    public record Output(LlmEntrypointConfig entrypointConfig, List<String> exposedUrls, boolean degraded) {}
}
