/*
 * Lists the studios whose MCP proxies use a catalog MCP server, or serve one catalog item, and
 * sorts them for display. The server lookup takes two repository calls: first the ids of studios
 * using the catalog source, then the full records for those ids. The item lookup takes a single
 * call. Both methods turn the given id into a UUID, so a malformed id throws
 * IllegalArgumentException. Each proxy record becomes a StudioReference with its id, name and
 * context path.
 */
package com.mineza.gamma.module.aim.infra.repository.catalog;

import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * {@link McpServerReferenceChecker} adapter backed by the MCP proxy repository.
 */
@Component
@AllArgsConstructor
public class McpProxyServerReferenceChecker implements McpServerReferenceChecker {

    /**
     * Display order for studio references: case-insensitive by name,
     * falling back to id as a tie-breaker.
     */
    private static final Comparator<StudioReference> DISPLAY_ORDER = Comparator
            .comparing(StudioReference::name, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(StudioReference::id);

    private final GammaMcpProxyRepository mcpProxyRepository;

    @Override
    public List<StudioReference> findReferencingStudios(String environmentId, String mcpServerId) {
        List<String> studioIds = mcpProxyRepository
                .findStudioIdsUsingCatalogSource(UUID.fromString(mcpServerId), environmentId);
        // Returning here keeps findByIds from ever being called with an empty id list.
        if (studioIds.isEmpty()) {
            return List.of();
        }
        return mcpProxyRepository.findByIds(studioIds, environmentId).stream()
                .map(studio -> new StudioReference(studio.id(), studio.name(), studio.contextPath()))
                .sorted(DISPLAY_ORDER)
                .toList();
    }

    @Override
    public List<StudioReference> findStudiosServingItem(String environmentId, String itemId) {
        return mcpProxyRepository.findReferencingCatalogItem(UUID.fromString(itemId), environmentId).stream()
                .map(studio -> new StudioReference(studio.id(), studio.name(), studio.contextPath()))
                .sorted(DISPLAY_ORDER)
                .toList();
    }
}
