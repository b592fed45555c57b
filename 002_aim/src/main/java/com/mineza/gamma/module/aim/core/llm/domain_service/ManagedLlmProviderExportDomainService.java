/*
 * Translates managed provider references between environment-local UUIDs and portable export
 * references made of slug, name and connection service type. refOf goes from id to reference for
 * export. idOf goes back on import: it looks the slug up within a link scope and checks that the
 * service type still matches.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderLinkScope;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.DomainService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

@DomainService
@RequiredArgsConstructor
public class ManagedLlmProviderExportDomainService {

    private final ProviderRepository providerRepository;

    /**
     * Fails with CATALOG_REFERENCE_NOT_FOUND when the id is unknown in the environment, so an
     * export never carries a dangling reference.
     */
    public LlmProxyExport.ProviderRef refOf(UUID providerId, String environmentId) {
        return providerRepository
            .findById(environmentId, providerId)
            .map(provider ->
                new LlmProxyExport.ProviderRef(provider.slug(), provider.name(), provider.connection().serviceType())
            )
            .orElseThrow(() ->
                new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                    "Provider " + providerId + " not found."
                )
            );
    }

    // A slug outside the scope resolves the same as an absent one, so both give the same message.
    public UUID idOf(LlmProxyExport.ProviderRef ref, String environmentId, ProviderLinkScope scope) {
        // Only the slug identifies the provider here. The name and service type from the file are
        // used for the error message and for the check below.
        Provider provider = providerRepository
            .findBySlug(environmentId, ref.slug())
            .filter(scope::allows)
            .orElseThrow(() ->
                new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                    "No provider '%s' found in this environment; create the %s provider '%s' first.".formatted(
                        ref.slug(),
                        ref.serviceType(),
                        ref.name()
                    )
                )
            );
        // A slug that is found but has a different service type is rejected as a mismatch rather
        // than as not found, for example when the file expects one connection type and the local
        // provider uses another.
        if (!provider.connection().serviceType().equals(ref.serviceType())) {
            throw new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_MISMATCH,
                "Provider '%s' uses the %s connection here, but the file expects %s.".formatted(
                    ref.slug(),
                    provider.connection().serviceType(),
                    ref.serviceType()
                )
            );
        }
        // The returned id is this environment's id for the slug, not an id taken from the file.
        return provider.id();
    }
}
