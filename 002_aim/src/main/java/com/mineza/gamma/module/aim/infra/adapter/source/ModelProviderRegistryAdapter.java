/*
 * Implements the core model-provider registry port on top of the catalog's LLM provider
 * integration catalog and the catalog item repository. Source ids arrive as strings and are parsed
 * to UUIDs on each call, so a malformed id raises IllegalArgumentException before anything else
 * runs. Candidates and results are translated through SourceImportMappers and ModelAdapter, so
 * core callers only see core types. Only importedCandidateIds reads stored items straight from the
 * repository; the other operations delegate to the integration catalog.
 */
package com.mineza.gamma.module.aim.infra.adapter.source;

import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.imports.ModelImportRequest;
import com.mineza.gamma.module.aim.catalog.imports.ModelImportResult;
import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.model.Model;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.source.model.ImportModelsResult;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;
import com.mineza.gamma.module.aim.core.source.model.ModelResyncResult;
import com.mineza.gamma.module.aim.core.source.port.service_provider.ModelProviderRegistry;
import com.mineza.gamma.module.aim.infra.adapter.model.ModelAdapter;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ModelProviderRegistryAdapter implements ModelProviderRegistry {

    private final LlmProviderIntegrationCatalog integrationCatalog;
    private final CatalogItemRepository catalogItemRepository;

    @Override
    public boolean hasTemplate(String sourceKind) {
        // True exactly when the integration catalog returns a present Optional for this source
        // kind.
        return integrationCatalog.findBySourceKind(sourceKind).isPresent();
    }

    @Override
    public List<ModelImportCandidate> listImportCandidates(String environmentId, String sourceId) {
        return integrationCatalog.listImportCandidates(environmentId, UUID.fromString(sourceId)).stream()
                .map(SourceImportMappers::toCore)
                .toList();
    }

    @Override
    public Set<String> importedCandidateIds(String environmentId, String sourceId) {
        // Try-with-resources closes the repository stream once the set is collected. Only Model
        // items with a definition and a non-null query name count, and the result holds those
        // query names as the imported candidate ids. For example, two models with query name "x"
        // plus one with no definition yield {"x"}, because duplicates collapse in the set.
        try (Stream<CatalogItem> items = catalogItemRepository.streamBySource(environmentId, "model", UUID.fromString(sourceId))) {
            return items
                    .filter(Model.class::isInstance)
                    .map(Model.class::cast)
                    .filter(m -> m.definition() != null && m.definition().queryName() != null)
                    .map(m -> m.definition().queryName())
                    .collect(Collectors.toSet());
        }
    }

    @Override
    public ImportModelsResult importModels(String environmentId, String organizationId, String sourceId, List<String> candidateIds) {
        // The request carries the candidate ids, and its second field is left null.
        var result = integrationCatalog.importModels(environmentId, organizationId, UUID.fromString(sourceId),
                new ModelImportRequest(candidateIds, null));
        return toCore(result);
    }

    @Override
    public ImportModelsResult importModelsFromCandidates(String environmentId, String organizationId, String sourceId,
                                                          String sourceKind, List<ModelImportCandidate> candidates, List<String> candidateIds) {
        // Only the id and kind are filled in; the other five CatalogSource fields are null, so the
        // integration catalog gets nothing else about the source from this call.
        var source = new CatalogSource(UUID.fromString(sourceId), sourceKind, null, null, null, null, null);
        var result = integrationCatalog.importModelsFromCandidates(environmentId, organizationId, source,
                candidates.stream().map(SourceImportMappers::toCatalog).toList(),
                new ModelImportRequest(candidateIds, null));
        return toCore(result);
    }

    @Override
    public ModelResyncResult resyncModels(String environmentId, String sourceId) {
        var r = integrationCatalog.resyncModels(environmentId, UUID.fromString(sourceId));
        // Copies the six resync counts one for one into the core result, keeping their order.
        return new ModelResyncResult(r.updated(), r.unchanged(), r.notInRegistry(), r.newAvailable(), r.providersRemoved(), r.failed());
    }

    /**
     * The imported and skipped values pass through unchanged, and each returned catalog item is
     * converted with ModelAdapter into a core model.
     */
    private static ImportModelsResult toCore(ModelImportResult result) {
        return new ImportModelsResult(result.imported(), result.skipped(),
                result.items().stream().map(ModelAdapter.INSTANCE::toCoreModel).toList());
    }
}
