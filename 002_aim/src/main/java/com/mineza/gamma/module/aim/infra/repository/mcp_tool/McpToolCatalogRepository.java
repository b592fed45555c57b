/*
 * Stores MCP tools as catalog items and reads them back as core McpTool models through
 * McpToolAdapter. Lookups parse ids as UUIDs, query the catalog and keep only catalog McpTool
 * instances. Listing chooses one of three catalog queries from the given filters, with the parent
 * filter taking priority. Saves translate a duplicate key into an already-exists error, and
 * deletes report the catalog's boolean result.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp_tool;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.infra.adapter.mcp_tool.McpToolAdapter;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * {@link McpToolRepository} backed by {@link CatalogItemRepository}. An MCP tool is a
 * {@code McpTool} catalog item, kept by this module under the {@value #KIND} kind.
 */
@Component
@RequiredArgsConstructor
public class McpToolCatalogRepository implements McpToolRepository {

    /**
     * Passed to every kind-scoped catalog query in this class and used to qualify the entity id in
     * the duplicate-key error.
     */
    private static final String KIND = "mcp-tool";

    private final CatalogItemRepository catalogItemRepository;

    @Override
    public Optional<McpTool> findById(String environmentId, String id) {
        // A malformed id throws IllegalArgumentException from UUID.fromString; an item of another
        // type under that id gives empty.
        return catalogItemRepository.findById(environmentId, UUID.fromString(id))
                .filter(com.mineza.gamma.module.aim.catalog.model.McpTool.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpTool.class::cast)
                .map(McpToolAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public McpToolPage list(String environmentId, String query, String parentId, int pageNumber, int pageSize) {
        Page<CatalogItem> page;
        // A parent id wins over the query: with parentId set and query "weather", the query is
        // ignored and all tools under that parent are listed.
        if (parentId != null) {
            page = catalogItemRepository.findByParentIdAndKind(
                    environmentId, UUID.fromString(parentId), KIND, pageNumber, pageSize);
        } else if (query != null && !query.isBlank()) {
            page = catalogItemRepository.textSearch(environmentId, query, KIND, pageNumber, pageSize);
        } else {
            page = catalogItemRepository.findByKind(environmentId, KIND, pageNumber, pageSize);
        }
        // Non-tool items are dropped, so the list may be shorter than the catalog page.
        var tools = page.content().stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.McpTool.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpTool.class::cast)
                .map(McpToolAdapter.INSTANCE::toCoreModel)
                .toList();
        // Reports the number of tools actually returned as the page size; the total comes
        // unchanged from the catalog.
        return new McpToolPage(tools, page.pageNumber(), tools.size(), page.totalElements());
    }

    @Override
    public Optional<McpTool> findBySlug(String environmentId, String slug) {
        // Slug lookup is scoped to the tool kind, so a same-slug item of another kind is not
        // matched.
        return catalogItemRepository.findBySlug(environmentId, KIND, slug)
                .filter(com.mineza.gamma.module.aim.catalog.model.McpTool.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpTool.class::cast)
                .map(McpToolAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public McpTool save(McpTool tool) {
        try {
            // Returns the caller's tool, not anything produced by the store.
            catalogItemRepository.save(McpToolAdapter.INSTANCE.toCatalog(tool));
            return tool;
        } catch (DuplicateKeyException e) {
            // A duplicate key means the tool's slug is already used.
            throw McpToolAlreadyExistsException.forEntityId(CatalogEntityId.qualify(KIND, tool.slug()));
        }
    }

    @Override
    public boolean deleteById(String id) {
        // Only the UUID is passed, with no environment or kind check.
        return catalogItemRepository.deleteById(UUID.fromString(id));
    }
}
