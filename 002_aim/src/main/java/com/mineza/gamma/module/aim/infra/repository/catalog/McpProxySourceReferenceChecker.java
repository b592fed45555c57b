/*
 * Collects every studio whose MCP proxy serves something from one catalog source. It reads the
 * source's catalog items page by page from CatalogItemRepository and asks the
 * McpServerReferenceChecker which studios serve each item. The results are merged by studio id. An
 * MCP server item is checked as a whole server. A tool, prompt or resource is checked on its own
 * only when it has no parent. Any other item adds nothing. The merged studios are returned sorted
 * by name, ignoring case, then by id.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.model.McpPrompt;
import com.mineza.gamma.module.aim.catalog.model.McpResource;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.catalog.model.McpTool;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;
import com.mineza.gamma.module.aim.core.source.port.service_provider.SourceReferenceChecker;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * {@link SourceReferenceChecker} adapter backed by the catalog repository.
 * Walks the source's catalog items page by page and collects every Studio
 * whose proxy serves any of them.
 */
@Component
@AllArgsConstructor
public class McpProxySourceReferenceChecker implements SourceReferenceChecker {

    /**
     * Large pages keep the walk to a handful of round-trips for realistic catalog
     * sizes.
     */
    private static final int PAGE_SIZE = 500;

    private final CatalogItemRepository catalogItemRepository;
    private final McpServerReferenceChecker studios;

    @Override
    public List<McpServerReferenceChecker.StudioReference> findStudiosServingItemsOf(String environmentId, String sourceId) {
        // Keyed by studio id so that a studio serving several items appears once. putIfAbsent
        // keeps the first reference found, and the map keeps discovery order until the final sort.
        Map<String, McpServerReferenceChecker.StudioReference> servingStudios = new LinkedHashMap<>();

        UUID source = UUID.fromString(sourceId);
        // Pages start at 1, matching the repository, which skips (pageNumber - 1) * pageSize
        // items.
        int pageNumber = 1;
        long seen = 0;
        Page<CatalogItem> page;
        do {
            page = catalogItemRepository.findBySourceId(environmentId, source, pageNumber++, PAGE_SIZE);
            for (CatalogItem item : page.content()) {
                for (McpServerReferenceChecker.StudioReference studio : studiosServing(environmentId, item)) {
                    servingStudios.putIfAbsent(studio.id(), studio);
                }
            }
            seen += page.content().size();
            // Stop on an empty page or once every counted item has been seen.
        } while (!page.content().isEmpty() && seen < page.totalElements());

        return servingStudios.values().stream()
                .sorted(Comparator
                        .comparing(McpServerReferenceChecker.StudioReference::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(McpServerReferenceChecker.StudioReference::id))
                .toList();
    }

    private List<McpServerReferenceChecker.StudioReference> studiosServing(String environmentId, CatalogItem item) {
        if (item instanceof McpServer) {
            return studios.findReferencingStudios(environmentId, item.id().toString());
        }
        boolean servable = item instanceof McpTool || item instanceof McpPrompt || item instanceof McpResource;
        // An item with a parentId yields no studios here. Only items without a parent are looked
        // up individually.
        if (servable && item.parentId() == null) {
            return studios.findStudiosServingItem(environmentId, item.id().toString());
        }
        return List.of();
    }
}
