/*
 * Reads the endpoint groups of an LLM proxy. The lookup service first has to find the proxy for
 * the caller; the groups themselves then come from the writer port, read by proxy id and context.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetLlmProxyEndpointGroupsUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyApimWriterPort apimWriter;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        // The lookup result is discarded and serves only as a gate: an empty result throws
        // LlmProxyNotFoundException, and the port is never called.
        lookupService
            .findById(ctx, input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));

        return new Output(apimWriter.readLlmProxyEndpointGroups(input.llmProxyId(), ctx));
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId) {}

    public record Output(List<LlmProxyEndpointGroup> endpointGroups) {}
}
