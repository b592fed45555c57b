package com.mineza.gamma.module.aim.core.source.port.service_provider;

import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;

import java.util.List;

/**
 * Enumerates the deployments of an Azure AI Foundry resource,
 * normalized to {@link ModelImportCandidate}s.
 */
public interface AzureModelDiscovery {
    /**
     * Called on every listing and again on every import, so results reflect the deployments
     * present at call time.
     */
    List<ModelImportCandidate> listDeployments(AzureFoundrySourceDef definition, String azureToken);
}
