/*
 * Implements the agent repository on the generic catalog item store. Lookups and searches go to
 * CatalogItemRepository, results are narrowed to catalog Agent items and converted to the core
 * Agent through AgentAdapter, and saves convert the other way.
 */
package com.mineza.gamma.module.aim.infra.repository.agent;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.agent.model.Agent;
import com.mineza.gamma.module.aim.core.agent.port.repository.AgentRepository;
import com.mineza.gamma.module.aim.infra.adapter.catalog.AgentAdapter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Stores agents as catalog items of kind {@code agent}. */
@Component
@RequiredArgsConstructor
public class AgentCatalogRepository implements AgentRepository {

    private static final String KIND = "agent";

    private final CatalogItemRepository catalogItemRepository;

    @Override
    public Optional<Agent> findById(String environmentId, String id) {
        // The id must be a UUID string, otherwise UUID.fromString throws IllegalArgumentException;
        // an item that exists but is not a catalog Agent gives an empty Optional.
        return catalogItemRepository.findById(environmentId, UUID.fromString(id))
                .filter(com.mineza.gamma.module.aim.catalog.model.Agent.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Agent.class::cast)
                .map(AgentAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public Optional<Agent> findBySlug(String environmentId, String slug) {
        return catalogItemRepository.findBySlug(environmentId, KIND, slug)
                .filter(com.mineza.gamma.module.aim.catalog.model.Agent.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Agent.class::cast)
                .map(AgentAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public AgentPage list(String environmentId, String query, int pageNumber, int pageSize) {
        Page<CatalogItem> result = catalogItemRepository.textSearch(environmentId, query, KIND, pageNumber, pageSize);
        // Items of any other class are dropped after the search, so a page can hold fewer than
        // pageSize entries.
        List<Agent> agents = result.content().stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.Agent.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.Agent.class::cast)
                .map(AgentAdapter.INSTANCE::toCoreModel)
                .toList();
        // The third value is the number of agents actually returned, not pageSize: with pageSize
        // 20 and 7 agents left, it is 7. The total is passed on unchanged from the search.
        return new AgentPage(agents, result.pageNumber(), agents.size(), result.totalElements());
    }

    @Override
    public Agent save(Agent agent) {
        catalogItemRepository.save(AgentAdapter.INSTANCE.toCatalog(agent));
        // Returns the agent it was given, not anything read back after the save.
        return agent;
    }

    @Override
    public boolean deleteById(String id) {
        // Deletes by UUID alone, with no environment id, and passes on the store's boolean result.
        return catalogItemRepository.deleteById(UUID.fromString(id));
    }
}
