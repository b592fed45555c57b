/*
 * Imports an LLM proxy from a definition fetched by URL. The fetcher retrieves the envelope JSON
 * using the organization id and the URL. The import service then creates the proxy from that text
 * through the same importProxy call that ImportLlmProxyUseCase makes.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyImportDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ImportLlmProxyFromUrlUseCase {

    private final DeployableDefinitionUrlFetchDomainService urlFetcher;
    private final LlmProxyImportDomainService importDomainService;

    public Output execute(Input input) {
        // The fetch is keyed on the organization id only, while the import receives the full
        // context and the user.
        String envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        LlmProxyDetail detail = importDomainService.importProxy(envelopeJson, input.executionContext(), input.user());
        return new Output(detail);
    }

    public record Input(ExecutionContext executionContext, User user, String url) {}

    public record Output(LlmProxyDetail detail) {}
}
