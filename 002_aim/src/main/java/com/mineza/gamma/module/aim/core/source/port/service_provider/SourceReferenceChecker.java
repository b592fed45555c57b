package com.mineza.gamma.module.aim.core.source.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import java.util.List;

/**
 * Out-port to find the studios whose items are served by a given source.
 */
public interface SourceReferenceChecker {
    /**
     * An empty list lets delete proceed; any entry makes it throw SourceInUseException.
     */
    List<McpServerReferenceChecker.StudioReference> findStudiosServingItemsOf(String environmentId, String sourceId);
}
