package com.mineza.gamma.module.aim.core.source.model;

import com.mineza.gamma.module.aim.core.model.model.Pricing;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A model available for import into the catalog.
 * Nullable fields may be unknown, e.g. for an Azure deployment.
 */
public record ModelImportCandidate(
    String candidateId,
    String name,
    String provider,
    @Nullable String family,
    @Nullable Integer contextWindow,
    @Nullable List<String> capabilities,
    @Nullable Pricing pricing,
    boolean alreadyImported
) {
    /**
     * Copies every field except alreadyImported. Used to flag Azure deployments whose candidateId
     * is already imported.
     */
    public ModelImportCandidate withAlreadyImported(boolean value) {
        return new ModelImportCandidate(candidateId, name, provider, family, contextWindow, capabilities, pricing, value);
    }
}
