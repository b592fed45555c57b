package com.mineza.gamma.module.aim.core.source.port.service_provider;

import com.mineza.gamma.module.aim.core.source.model.ImportModelsResult;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;
import com.mineza.gamma.module.aim.core.source.model.ModelResyncResult;

import java.util.List;
import java.util.Set;

/**
 * Out-port to resolve and persist model imports for a model-backed source.
 */
public interface ModelProviderRegistry {
    boolean hasTemplate(String sourceKind);

    /**
     * Serves every non-Azure source, and its results are returned without changes.
     */
    List<ModelImportCandidate> listImportCandidates(String environmentId, String sourceId);

    /** Candidate ids already materialized as items for the source (re-import guard). */
    Set<String> importedCandidateIds(String environmentId, String sourceId);

    /**
     * Non-Azure import path. The Azure path uses importModelsFromCandidates with freshly listed
     * deployments and the source kind.
     */
    ImportModelsResult importModels(String environmentId, String organizationId, String sourceId, List<String> candidateIds);

    /**
     * Imports models from a directly-supplied candidate list (e.g., Azure deployments).
     */
    ImportModelsResult importModelsFromCandidates(
        String environmentId,
        String organizationId,
        String sourceId,
        String sourceKind,
        List<ModelImportCandidate> candidates,
        List<String> candidateIds
    );

    /**
     * Resyncs the models imported for the source.
     */
    ModelResyncResult resyncModels(String environmentId, String sourceId);
}
