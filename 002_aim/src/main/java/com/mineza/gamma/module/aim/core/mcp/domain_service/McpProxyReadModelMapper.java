package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;

import org.jspecify.annotations.Nullable;

/**
 * Assembles what a caller sees of an MCP proxy from two sources: what the platform holds (the
 * APIM API: name, status, primary owner, ...) and what GAMMA knows ({@code entity_id}, mode,
 * context path, server URL, protocol versions).
 *
 * <p>GAMMA values win where both sides carry them; in the detail view a missing GAMMA value falls
 * back to the APIM one. A missing GAMMA record returns the APIM view unchanged instead of failing.
 */
public final class McpProxyReadModelMapper {

    /**
     * Holds static helpers only; no instances.
     */
    private McpProxyReadModelMapper() {}

    public static McpProxy enrichListItem(McpProxy apim, @Nullable McpProxyGammaRecord gamma) {
        if (gamma == null) {
            return apim;
        }
        // Unlike mergeDetail there is no fallback here, so a null GAMMA contextPath, serverUrl or
        // mode stays null in the list item.
        return new McpProxy(
            apim.id(),
            gamma.entityId(),
            gamma.contextPath(),
            apim.name(),
            apim.status(),
            gamma.serverUrl(),
            gamma.mode()
        );
    }

    public static McpProxyDetail mergeDetail(McpProxyDetail apim, @Nullable McpProxyGammaRecord gamma) {
        if (gamma == null) {
            return apim;
        }
        // entityId and mode always come from GAMMA; name, status, owner, dates, visibility and
        // endpoint groups always come from APIM.
        return new McpProxyDetail(
            apim.id(),
            gamma.entityId(),
            apim.name(),
            apim.status(),
            apim.apiVersion(),
            apim.visibility(),
            apim.createdAt(),
            apim.updatedAt(),
            apim.primaryOwner(),
            apim.endpointGroups(),
            apim.description(),
            coalesce(gamma.contextPath(), apim.contextPath()),
            coalesce(gamma.serverUrl(), apim.serverUrl()),
            coalesce(gamma.protocolVersion(), apim.protocolVersion()),
            coalesce(gamma.supportedProtocolVersions(), apim.supportedProtocolVersions()),
            coalesce(gamma.endpointProtocolVersions(), apim.endpointProtocolVersions()),
            gamma.mode(),
            apim.fgaEnabled(),
            apim.mcpUrl()
        );
    }

    /**
     * Only null falls back. coalesce(null, "/a") is "/a" and coalesce("/b", "/a") is "/b", and an
     * empty string or empty list from GAMMA still wins.
     */
    private static <T> T coalesce(@Nullable T preferred, @Nullable T fallback) {
        return preferred != null ? preferred : fallback;
    }
}
