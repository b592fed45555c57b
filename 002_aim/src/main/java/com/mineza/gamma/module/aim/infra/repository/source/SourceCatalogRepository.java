/*
 * Adapts the catalog source store to the core source repository port. Sources are converted to and
 * from core `Source` objects through `SourceAdapter`. Removing the catalog items tied to a source
 * is a separate call that goes to the item store.
 */
package com.mineza.gamma.module.aim.infra.repository.source;

import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;
import com.mineza.gamma.module.aim.infra.adapter.source.SourceAdapter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SourceCatalogRepository implements SourceRepository {

    private final CatalogSourceRepository catalogSourceRepository;
    private final CatalogItemRepository catalogItemRepository;

    @Override
    public Optional<Source> findById(String environmentId, String id) {
        // A malformed id makes `UUID.fromString` throw before any lookup runs.
        return catalogSourceRepository.findById(environmentId, UUID.fromString(id))
            .map(SourceAdapter.INSTANCE::toCore);
    }

    @Override
    public SourcePage findAll(String environmentId, String sourceKind, int pageNumber, int pageSize) {
        Page<CatalogSource> page = catalogSourceRepository.findAll(environmentId, sourceKind, pageNumber, pageSize);
        List<Source> sources = page.content().stream()
            .map(SourceAdapter.INSTANCE::toCore)
            .toList();
        // The element count is the size of the converted list. The mapping is one to one, so it
        // equals the number of rows on the catalog page.
        return new SourcePage(sources, page.pageNumber(), sources.size(), page.totalElements());
    }

    @Override
    public Source save(Source source) {
        catalogSourceRepository.save(SourceAdapter.INSTANCE.toCatalog(source));
        return source;
    }

    @Override
    public boolean deleteById(String id) {
        // Removes only the source record. Items that reference the source are removed through
        // `deleteItemsBySourceId`.
        return catalogSourceRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public void deleteItemsBySourceId(String sourceId) {
        catalogItemRepository.deleteBySourceId(UUID.fromString(sourceId));
    }
}
