package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;
import com.mineza.gamma.module.aim.core.mcp.model.McpVisibility;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Detail response for a single MCP Proxy.
 */
public record McpProxyDetailResponse(
        String id,
        @Nullable String entityId,
        String name,
        McpStatus status,
        @Nullable String apiVersion,
        @Nullable McpVisibility visibility,
        @Nullable String createdAt,
        @Nullable String updatedAt,
        @Nullable OwnerDto primaryOwner,
        List<McpProxyEndpointGroupResponse> endpointGroups,
        @Nullable String description,
        @Nullable String contextPath,
        @Nullable String serverUrl,
        @Nullable String protocolVersion,
        @Nullable List<String> supportedProtocolVersions,
        @Nullable List<String> endpointProtocolVersions,
        McpProxyMode mode,
        /** True when FGA is enabled for the MCP API. */
        boolean fgaEnabled,
        /** Runtime MCP endpoint URL; null when unavailable. */
        @Nullable String mcpUrl) {
}
