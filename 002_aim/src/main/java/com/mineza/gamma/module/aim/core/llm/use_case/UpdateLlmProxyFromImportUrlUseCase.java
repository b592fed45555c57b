/*
 * Updates an existing API from an envelope fetched through a URL. The fetcher downloads the
 * envelope JSON for the caller's organization. The same import-update domain service used for
 * envelopes passed as text then applies it to the API in place, and its detail is returned as is.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * URL-driven variant of {@link UpdateLlmProxyFromImportUseCase}: fetches the referenced envelope, then applies the
 * same in-place update.
 */
@UseCase
@AllArgsConstructor
public class UpdateLlmProxyFromImportUrlUseCase {

    private final DeployableDefinitionUrlFetchDomainService urlFetcher;
    private final LlmProxyImportUpdateDomainService importUpdateDomainService;

    public Output execute(Input input) {
        // Fetching comes first, so a failed fetch throws before any update is attempted.
        var envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        var detail = importUpdateDomainService.updateFromImport(
            input.apiId(),
            envelopeJson,
            input.executionContext(),
            input.user()
        );
        return new Output(detail);
    }

    public record Input(ExecutionContext executionContext, User user, String apiId, String url) {}

    public record Output(LlmProxyDetail detail) {}
}
