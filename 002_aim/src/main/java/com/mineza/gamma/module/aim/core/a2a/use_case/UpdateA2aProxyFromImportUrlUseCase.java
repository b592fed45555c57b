/*
 * Updates an existing A2A Proxy from an envelope downloaded from a URL. The order is fixed: first,
 * visibility of apiId is checked for the given user and admin flag. Then the envelope is fetched
 * under the context's organization, and the update domain service applies it and returns the
 * resulting Gamma record. Failing the visibility check stops the call before any fetch or update.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableDefinitionUrlFetchDomainService;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * URL-import variant of {@link UpdateA2aProxyFromImportUseCase}. Resolves
 * the envelope via {@link DeployableDefinitionUrlFetchDomainService}
 * before delegating to the same update path.
 */
@UseCase
@AllArgsConstructor
public class UpdateA2aProxyFromImportUrlUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final DeployableDefinitionUrlFetchDomainService urlFetcher;
    private final A2aProxyImportUpdateDomainService updateDomainService;

    public Output execute(Input input) {
        if (
            !lookupService.isVisible(
                input.executionContext(),
                input.isAdmin(),
                input.userId(),
                input.apiId()
            )
        ) {
            // Hidden proxies also get not-found, so their existence is not disclosed to callers
            // without access.
            throw new A2aProxyNotFoundException(input.apiId());
        }
        // Only reached for visible proxies, so no download is made for a caller who cannot see the
        // target.
        String envelopeJson = urlFetcher.fetch(input.executionContext().getOrganizationId(), input.url());
        var updated = updateDomainService.updateFromImport(
            input.apiId(),
            envelopeJson,
            input.executionContext(),
            input.userId()
        );
        return new Output(updated);
    }

    /**
     * isAdmin feeds only the visibility check; updateFromImport receives userId but not the admin
     * flag.
     */
    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String apiId, String url) {}

    public record Output(A2aProxyGammaRecord updated) {}
}
