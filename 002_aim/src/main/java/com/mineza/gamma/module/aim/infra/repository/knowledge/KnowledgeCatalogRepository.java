/*
 * Implements KnowledgeRepository over the generic catalog item store, using KnowledgeAdapter to
 * convert between catalog and core knowledge models. Each read fetches catalog items and keeps
 * only those that are catalog Knowledge, so an id or slug that points to another item kind yields
 * an empty result. Saves convert the core model to a catalog item and delegate to the store.
 */
package com.mineza.gamma.module.aim.infra.repository.knowledge;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.knowledge.model.Knowledge;
import com.mineza.gamma.module.aim.core.knowledge.port.repository.KnowledgeRepository;
import com.mineza.gamma.module.aim.infra.adapter.knowledge.KnowledgeAdapter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class KnowledgeCatalogRepository implements KnowledgeRepository {

    private final CatalogItemRepository catalogItemRepository;

    @Override
    public Optional<Knowledge> findById(String environmentId, String id) {
        // UUID.fromString throws IllegalArgumentException for a malformed id instead of returning
        // empty.
        return catalogItemRepository.findById(environmentId, UUID.fromString(id))
                .filter(com.mineza.gamma.module.aim.catalog.model.Knowledge.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Knowledge.class::cast)
                .map(KnowledgeAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public Optional<Knowledge> findBySlug(String environmentId, String slug) {
        // The slug is looked up only under the "knowledge" kind.
        return catalogItemRepository.findBySlug(environmentId, "knowledge", slug)
                .filter(com.mineza.gamma.module.aim.catalog.model.Knowledge.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Knowledge.class::cast)
                .map(KnowledgeAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public KnowledgePage list(String environmentId, String query, String type, int pageNumber, int pageSize) {
        Page<CatalogItem> result = catalogItemRepository.findKnowledge(environmentId, query, type, pageNumber, pageSize);
        List<Knowledge> knowledge = result.content().stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.Knowledge.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Knowledge.class::cast)
                .map(KnowledgeAdapter.INSTANCE::toCoreModel)
                .toList();
        // The size is the count left after filtering, not the requested pageSize: if pageSize is
        // 20 and 3 returned items are not Knowledge, size is 17, while totalElements still comes
        // from the store unchanged.
        return new KnowledgePage(knowledge, result.pageNumber(), knowledge.size(), result.totalElements());
    }

    @Override
    public Knowledge save(Knowledge knowledge) {
        catalogItemRepository.save(KnowledgeAdapter.INSTANCE.toCatalog(knowledge));
        // Returns the argument as given, so nothing the store changes during save appears in the
        // result.
        return knowledge;
    }

    @Override
    public boolean deleteById(String id) {
        return catalogItemRepository.deleteById(UUID.fromString(id));
    }
}
