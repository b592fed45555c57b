/*
 * Copies an import candidate between its catalog and core record types, one static method per
 * direction. Used as method references by the source adapters.
 */
package com.mineza.gamma.module.aim.infra.adapter.source;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinitionMapper;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;

/** Core ↔ catalog mappers for the import-candidate value type {@code ModelImportCandidate}. */
public final class SourceImportMappers {

    private SourceImportMappers() {}

    public static ModelImportCandidate toCore(com.mineza.gamma.module.aim.catalog.imports.ModelImportCandidate c) {
        // Pricing is the only field converted, through ModelDefinitionMapper; the other seven
        // values, including the already-imported flag, pass straight through.
        return new ModelImportCandidate(c.candidateId(), c.name(), c.provider(), c.family(),
                c.contextWindow(), c.capabilities(), ModelDefinitionMapper.toCorePricing(c.pricing()), c.alreadyImported());
    }

    public static com.mineza.gamma.module.aim.catalog.imports.ModelImportCandidate toCatalog(ModelImportCandidate c) {
        // This is the reverse of toCore, with pricing converted by toCatalogPricing.
        return new com.mineza.gamma.module.aim.catalog.imports.ModelImportCandidate(c.candidateId(), c.name(),
                c.provider(), c.family(), c.contextWindow(), c.capabilities(), ModelDefinitionMapper.toCatalogPricing(c.pricing()), c.alreadyImported());
    }
}
