/*
 * Stores AI models as catalog items and maps them to and from the core Model through ModelAdapter.
 * Listing turns the criteria into a ModelSearch, where a blank source kind becomes null, the
 * source id becomes a UUID and the order is mapped, then narrows the results to catalog Model
 * instances. Provider names come straight from the catalog. Unlike the MCP repositories, save does
 * not translate duplicate-key failures.
 */
package com.mineza.gamma.module.aim.infra.repository.model;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.ModelSearch;
import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.model.ModelListCriteria;
import com.mineza.gamma.module.aim.core.model.port.repository.ModelRepository;
import com.mineza.gamma.module.aim.infra.adapter.model.ModelAdapter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * {@link ModelRepository} backed by {@link CatalogItemRepository}. A model is a
 * {@code Model} catalog item.
 */
@Component
@RequiredArgsConstructor
public class ModelCatalogRepository implements ModelRepository {

    private final CatalogItemRepository catalogItemRepository;

    @Override
    public Optional<Model> findById(String environmentId, String id) {
        return catalogItemRepository.findById(environmentId, UUID.fromString(id))
                .filter(com.mineza.gamma.module.aim.catalog.model.Model.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Model.class::cast)
                .map(ModelAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public ModelPage list(String environmentId, ModelListCriteria criteria, int pageNumber, int pageSize) {
        // Query and provider pass through as given, while only the source kind gets blank-to-null
        // handling; a non-UUID sourceId throws IllegalArgumentException here.
        var search = new ModelSearch(
                criteria.query(),
                blankToNull(criteria.sourceKind()),
                criteria.sourceId() != null ? UUID.fromString(criteria.sourceId()) : null,
                criteria.provider(),
                orderOf(criteria.order()));
        // Filtering and ordering happen in the catalog query; this method only narrows and
        // converts the returned page.
        var page = catalogItemRepository.findModels(environmentId, search, pageNumber, pageSize);
        var models = page.content().stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.Model.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Model.class::cast)
                .map(ModelAdapter.INSTANCE::toCoreModel)
                .toList();
        // The size is the count of models returned after narrowing, not the requested pageSize.
        return new ModelPage(models, page.pageNumber(), models.size(), page.totalElements());
    }

    @Override
    public List<String> providers(String environmentId) {
        return catalogItemRepository.findModelProviders(environmentId);
    }

    @Override
    public Model save(Model model) {
        // Any store failure propagates as is, and the caller's model is returned unchanged.
        catalogItemRepository.save(ModelAdapter.INSTANCE.toCatalog(model));
        return model;
    }

    @Override
    public boolean deleteById(String id) {
        // Deletes by UUID alone, without an environment or kind check.
        return catalogItemRepository.deleteById(UUID.fromString(id));
    }

    // Mapped exhaustively (no default) so adding an Order constant breaks the build here.
    private static ModelSearch.Order orderOf(ModelListCriteria.Order order) {
        // A null order throws NullPointerException from the switch.
        return switch (order) {
            case IMPORTED_DESC -> ModelSearch.Order.IMPORTED_DESC;
            case IMPORTED_ASC -> ModelSearch.Order.IMPORTED_ASC;
            case NAME_ASC -> ModelSearch.Order.NAME_ASC;
            case NAME_DESC -> ModelSearch.Order.NAME_DESC;
        };
    }

    private static @Nullable String blankToNull(@Nullable String value) {
        // Turns "", "  " and null into null, so an empty source kind means no source-kind filter;
        // "openai" passes through unchanged.
        return value == null || value.isBlank() ? null : value;
    }
}
