package com.mineza.gamma.module.aim.catalog.imports;

import com.mineza.gamma.module.aim.catalog.def.Pricing;

import java.util.List;

/**
 * A model offered for import, with {@code alreadyImported} flagging entries that are
 * already in the catalog.
 */
public record ModelImportCandidate(
    String candidateId,
    String name,
    String provider,
    String family,
    Integer contextWindow,
    List<String> capabilities,
    Pricing pricing,
    boolean alreadyImported) {

    /**
     * Returns a copy in which only alreadyImported differs; this record is left unchanged.
     */
    public ModelImportCandidate withAlreadyImported(boolean alreadyImported) {
        return new ModelImportCandidate(candidateId, name, provider, family, contextWindow,
            capabilities, pricing, alreadyImported);
    }
}
