/*
 * Creates an A2A proxy from a definition envelope fetched from a URL. The fetcher, scoped to the
 * context's organization id, returns the envelope JSON. The same import domain service that
 * ImportA2aProxyUseCase uses then turns that JSON into a new proxy record.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportDomainService;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ImportA2aProxyFromUrlUseCase {

    private final DeployableDefinitionUrlFetchDomainService urlFetcher;
    private final A2aProxyImportDomainService importDomainService;

    public Output execute(Input input) {
        // Fetch the definition first - if it fails, no API will be created
        var envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        // Only the fetched JSON string is passed on; the URL itself is not given to importProxy.
        return new Output(importDomainService.importProxy(envelopeJson, input.executionContext(), input.userId()));
    }

    public record Input(ExecutionContext executionContext, String userId, String url) {}

    public record Output(A2aProxyGammaRecord created) {}
}
