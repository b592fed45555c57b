package com.mineza.gamma.module.aim.core.mcp_server.domain_service;

import com.mineza.gamma.module.aim.core.mcp_server.port.repository.McpServerRepository;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.DomainService;

import lombok.AllArgsConstructor;

/**
 * Removes a server-kind source once its last server is gone.
 */
@DomainService
@AllArgsConstructor
public class McpServerOwnSourceDomainService {

    /** Source kind of a source owned by MCP servers. */
    public static final String OWN_SOURCE_KIND = "mcp.server";

    private final McpServerRepository mcpServerRepository;
    private final SourceRepository sourceRepository;

    /** Removes the source when an own source has nothing left on it; no-op otherwise. */
    public void removeIfEmpty(String environmentId, String sourceId) {
        // Only sources of kind "mcp.server" are ever removed here. Any other kind is left even
        // when empty.
        boolean ownSource = sourceRepository.findById(environmentId, sourceId)
            .filter(source -> OWN_SOURCE_KIND.equals(source.sourceKind()))
            .isPresent();
        if (ownSource && mcpServerRepository.findFirstBySourceId(environmentId, sourceId).isEmpty()) {
            // The source's items are deleted before the source itself.
            sourceRepository.deleteItemsBySourceId(sourceId);
            sourceRepository.deleteById(sourceId);
        }
    }
}
