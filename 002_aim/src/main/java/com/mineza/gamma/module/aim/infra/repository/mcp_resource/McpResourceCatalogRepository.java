/*
 * Serves MCP resources out of the shared catalog store. Each lookup filters catalog items of kind
 * "mcp-resource" down to catalog McpResource instances and converts them with McpResourceAdapter.
 * Saves convert the core model back into a catalog item.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp_resource;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.infra.adapter.mcp_resource.McpResourceAdapter;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class McpResourceCatalogRepository implements McpResourceRepository {

    private final CatalogItemRepository catalogItemRepository;

    /**
     * The id must parse as a UUID or UUID.fromString throws. An item with that id but of another
     * catalog type gives an empty result.
     */
    @Override
    public Optional<McpResource> findById(String environmentId, String id) {
        return catalogItemRepository
                .findById(environmentId, UUID.fromString(id))
                .filter(com.mineza.gamma.module.aim.catalog.model.McpResource.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpResource.class::cast)
                .map(McpResourceAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public McpResourcePage list(
            String environmentId,
            String query,
            String parentId,
            int pageNumber,
            int pageSize) {
        // Exactly one query runs: by parent when parentId is set, even if a query is also given;
        // else a text search for a non-blank query; else a plain listing by kind.
        Page<CatalogItem> page;
        if (parentId != null) {
            page = catalogItemRepository.findByParentIdAndKind(environmentId, UUID.fromString(parentId), "mcp-resource", pageNumber, pageSize);
        } else if (query != null && !query.isBlank()) {
            page = catalogItemRepository.textSearch(environmentId, query, "mcp-resource", pageNumber, pageSize);
        } else {
            page = catalogItemRepository.findByKind(environmentId, "mcp-resource", pageNumber, pageSize);
        }
        var resources = page.content().stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.McpResource.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpResource.class::cast)
                .map(McpResourceAdapter.INSTANCE::toCoreModel)
                .toList();
        // The size counts the resources kept after filtering, while totalElements is taken
        // unchanged from the catalog page.
        return new McpResourcePage(resources, page.pageNumber(), resources.size(), page.totalElements());
    }

    @Override
    public McpResource save(McpResource resource) {
        // Returns the argument itself rather than anything read back from the catalog.
        catalogItemRepository.save(McpResourceAdapter.INSTANCE.toCatalog(resource));
        return resource;
    }

    @Override
    public boolean deleteById(String id) {
        // Uses only the parsed UUID, so the environment and kind are not checked before deletion.
        return catalogItemRepository.deleteById(UUID.fromString(id));
    }
}
