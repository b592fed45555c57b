/*
 * Lists and imports model candidates for a source, choosing per call between a live Azure
 * deployment listing and the registry. For an Azure Foundry source the token fetches the current
 * deployments, which are then flagged against the ids the registry already holds, or handed whole
 * to the registry to import the chosen ids. Other sources never use the token.
 */
package com.mineza.gamma.module.aim.core.source.domain_service;

import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.ImportModelsResult;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.port.service_provider.AzureModelDiscovery;
import com.mineza.gamma.module.aim.core.source.port.service_provider.ModelProviderRegistry;

import io.gravitee.apim.core.DomainService;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Resolves and persists model imports for sources.
 * Azure Foundry is dispatched directly (its inputs — subscriptionId,
 * resourceGroup, accountName — are carried by the source definition).
 * All other sources go through {@link ModelProviderRegistry}.
 */
@DomainService
@AllArgsConstructor
public class ModelImportDomainService {

    private final ModelProviderRegistry registry;
    private final AzureModelDiscovery azureModelDiscovery;

    public List<ModelImportCandidate> listImportCandidates(Source source, String azureToken) {
        if (source.definition() instanceof AzureFoundrySourceDef azureDef) {
            var raw = azureModelDiscovery.listDeployments(azureDef, azureToken);
            // Marks deployments that already exist as items so a second import can be avoided;
            // candidates not in the set pass through unchanged.
            var alreadyImported = registry.importedCandidateIds(source.environmentId(), source.id());
            return raw.stream()
                    .map(c -> alreadyImported.contains(c.candidateId()) ? c.withAlreadyImported(true) : c)
                    .toList();
        }
        return registry.listImportCandidates(source.environmentId(), source.id());
    }

    public ImportModelsResult importModels(Source source, String organizationId, String azureToken, List<String> candidateIds) {
        if (source.definition() instanceof AzureFoundrySourceDef azureDef) {
            // Deployments are listed again on each import call rather than reused from an earlier
            // listing, so candidateIds are matched against the current deployments.
            return registry.importModelsFromCandidates(
                    source.environmentId(),
                    organizationId,
                    source.id(),
                    source.sourceKind(),
                    azureModelDiscovery.listDeployments(azureDef, azureToken),
                    candidateIds
            );
        }
        // The registry resolves candidates itself from the source id; azureToken is ignored here.
        return registry.importModels(source.environmentId(), organizationId, source.id(), candidateIds);
    }
}
