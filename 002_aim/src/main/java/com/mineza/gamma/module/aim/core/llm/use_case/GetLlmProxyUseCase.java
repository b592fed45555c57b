/*
 * Returns the detail of an LLM proxy for the calling user. When the lookup leaves the primary
 * owner null, it is filled in from the owner port.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPrimaryOwnerPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetLlmProxyUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyPrimaryOwnerPort llmProxyPrimaryOwnerPort;

    public Output execute(Input input) {
        LlmProxyDetail detail = lookupService
            .findById(input.executionContext(), input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));

        // Resolve the primary owner when the lookup did not provide one;
        // null when no owner is found.
        if (detail.primaryOwner() != null) {
            // The owner is already set, so the port is not queried.
            return new Output(detail);
        }
        // The owner is looked up by organization id and proxy id, not by environment id. An empty
        // result becomes null, so withPrimaryOwner may receive null, and the returned detail then
        // still has no owner.
        var owner = llmProxyPrimaryOwnerPort
            .findPrimaryOwner(input.executionContext().getOrganizationId(), detail.id())
            .orElse(null);
        return new Output(detail.withPrimaryOwner(owner));
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId) {}

    public record Output(LlmProxyDetail detail) {}
}
