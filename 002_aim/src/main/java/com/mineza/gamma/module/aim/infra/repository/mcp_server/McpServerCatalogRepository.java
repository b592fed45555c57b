/*
 * Adapts MCP server storage onto the shared catalog item store. Each read parses the id as a UUID,
 * asks the catalog for items, keeps only catalog McpServer instances and converts them to the core
 * model through McpServerAdapter. Writes go the other way through the same adapter, and a
 * duplicate key on save becomes a domain already-exists error. Deletes act on catalog items by id,
 * parent id or source id, so removing a server can also remove the items stored under it.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp_server;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.infra.adapter.mcp_server.McpServerAdapter;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * {@link McpServerRepository} backed by {@link CatalogItemRepository}.
 *
 * <p>MCP servers are stored as {@code CatalogItem}s of kind {@value #MCP_SERVER_KIND}.
 */
@Component
@RequiredArgsConstructor
public class McpServerCatalogRepository implements McpServerRepository {

    /**
     * Used only by the kind-scoped queries (list and findBySlug); findById and the source lookup
     * pass no kind, so the instanceof filter alone does the narrowing there.
     */
    private static final String MCP_SERVER_KIND = "mcp-server";

    private final CatalogItemRepository catalogItemRepository;

    @Override
    public Optional<McpServer> findById(String environmentId, String id) {
        // A malformed id makes UUID.fromString throw IllegalArgumentException rather than yield an
        // empty result; an item of another type under the same id yields empty.
        return catalogItemRepository
                .findById(environmentId, UUID.fromString(id))
                .filter(com.mineza.gamma.module.aim.catalog.model.McpServer.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpServer.class::cast)
                .map(McpServerAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public McpServerPage list(String environmentId, String query, int pageNumber, int pageSize) {
        // A null, empty or whitespace-only query falls back to a plain kind listing, so "  " lists
        // every MCP server in the environment.
        var page = (query != null && !query.isBlank())
                ? catalogItemRepository.textSearch(environmentId, query, MCP_SERVER_KIND, pageNumber, pageSize)
                : catalogItemRepository.findByKind(environmentId, MCP_SERVER_KIND, pageNumber, pageSize);

        // Items that are not catalog McpServer instances are dropped, so the list can be shorter
        // than the page the catalog returned.
        var servers = page.content().stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.McpServer.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpServer.class::cast)
                .map(McpServerAdapter.INSTANCE::toCoreModel)
                .toList();
        // The size passed is the count actually returned, not the requested pageSize: a last page
        // holding 3 of 23 servers with pageSize 20 reports 3; totalElements comes straight from
        // the catalog.
        return new McpServerPage(servers, page.pageNumber(), servers.size(), page.totalElements());
    }

    @Override
    public McpServer save(McpServer server) {
        try {
            // The caller's server object is returned as given, so nothing the store adds on save
            // appears in the result.
            catalogItemRepository.save(McpServerAdapter.INSTANCE.toCatalog(server));
            return server;
        } catch (DuplicateKeyException e) {
            // Only DuplicateKeyException is translated, and the message names the server's slug;
            // any other failure propagates unchanged.
            throw new McpServerAlreadyExistsException(
                    "mcp-server.already-exists",
                    "entityId [mcp-server." + server.slug()
                            + "] is already used by another MCP server");
        }
    }

    @Override
    public Optional<McpServer> findFirstBySourceId(String environmentId, String sourceId) {
        // Reads only page 1 with up to 1000 items for the source, skips non-server items and
        // returns the first server in the catalog's order, or empty when none is found.
        return catalogItemRepository
                .findBySourceId(environmentId, UUID.fromString(sourceId), 1, 1000)
                .content()
                .stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.McpServer.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpServer.class::cast)
                .map(McpServerAdapter.INSTANCE::toCoreModel)
                .findFirst();
    }

    @Override
    public Optional<McpServer> findBySlug(String environmentId, String slug) {
        return catalogItemRepository
                .findBySlug(environmentId, MCP_SERVER_KIND, slug)
                .filter(com.mineza.gamma.module.aim.catalog.model.McpServer.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpServer.class::cast)
                .map(McpServerAdapter.INSTANCE::toCoreModel);
    }

    @Override
    public void deleteBySourceId(String sourceId) {
        // No environment is passed, so the delete is scoped by source id alone.
        catalogItemRepository.deleteBySourceId(UUID.fromString(sourceId));
    }

    @Override
    public void deleteWithChildren(String id) {
        var uuid = UUID.fromString(id);
        // Children are removed before the item itself; deleteChildren below does the same first
        // step but keeps the server.
        catalogItemRepository.deleteByParentId(uuid);
        catalogItemRepository.deleteById(uuid);
    }

    @Override
    public void deleteChildren(String id) {
        catalogItemRepository.deleteByParentId(UUID.fromString(id));
    }
}
