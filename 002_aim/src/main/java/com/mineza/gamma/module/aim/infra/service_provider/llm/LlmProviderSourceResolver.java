package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/**
 * Shared catalog-source resolution for the two catalog-backed-provider outbound adapters:
 * {@link ComposedCatalogProviderSchemaProvider} (the create schema, which needs only
 * {@code authMethod}) and {@link CatalogBackedLlmProxyExportAssembler} (the deploy export, which
 * needs the source kind and the full definition). Fetches the {@link CatalogSource} and narrows its
 * {@code definition} to {@link LlmProviderSourceDef} via {@link AzureFoundryLlmProvider#of
 * AzureFoundryLlmProvider}.
 * Package-private — it is an implementation detail of the catalog-backed adapters in this package.
 */
@RequiredArgsConstructor
class LlmProviderSourceResolver {

    private final CatalogSourceRepository catalogSourceRepository;

    /** Fetches the source and returns its {@link LlmProviderSourceDef}, for callers that need only the definition. */
    LlmProviderSourceDef resolve(String environmentId, UUID sourceId) {
        // The CatalogSource is discarded here, so callers needing sourceKind must use
        // resolveSource.
        return resolveSource(environmentId, sourceId).definition();
    }

    /**
     * Fetches the {@link CatalogSource} (carrying the {@code sourceKind} discriminator and the raw
     * {@code definition}) and narrows its definition to an {@link LlmProviderSourceDef}. A repository
     * failure is a {@link CatalogUnavailableException}; a missing source, or one whose definition is
     * not a recognized LLM-provider def, is an {@link InvalidCatalogReferenceException} with
     * {@code CATALOG_REFERENCE_NOT_FOUND}.
     */
    ResolvedSource resolveSource(String environmentId, UUID sourceId) {
        Optional<CatalogSource> source;
        // Only the repository call is wrapped. The not-found and narrowing failures below are
        // thrown outside the try, so they keep their InvalidCatalogReferenceException type.
        try {
            source = catalogSourceRepository.findById(environmentId, sourceId);
        } catch (RuntimeException e) {
            throw new CatalogUnavailableException("Catalog source repository failed for " + sourceId + ".", e);
        }
        CatalogSource found = source.orElseThrow(() ->
            new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                "Catalog source " + sourceId + " not found."
            )
        );
        // A definition that AzureFoundryLlmProvider.of does not accept gets the same NOT_FOUND
        // code as a missing source, so callers cannot tell the two apart by code alone.
        LlmProviderSourceDef definition = AzureFoundryLlmProvider.of(found.definition()).orElseThrow(() ->
            new InvalidCatalogReferenceException(
                InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                "Catalog source " + sourceId + " is not an LLM provider source."
            )
        );
        return new ResolvedSource(found, definition);
    }

    /**
     * Carries both values so the export can read the source's sourceKind without a second lookup.
     */
    record ResolvedSource(CatalogSource source, LlmProviderSourceDef definition) {}
}
