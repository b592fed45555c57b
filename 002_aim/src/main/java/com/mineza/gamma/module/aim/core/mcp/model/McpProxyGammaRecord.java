package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Gamma-owned immutable record for an MCP proxy API.
 *
 * @param protocolVersion the selected protocol version
 * @param mode            the bound MCP proxy mode (proxy vs studio)
 * @param specification   pinned API specification, when present
 * @param amProvision     AM provisioning snapshot for this proxy's plans, when present
 */
public record McpProxyGammaRecord(
        String id,
        String entityId,
        String name,
        @Nullable String description,
        String contextPath,
        McpProxyMode mode,
        @Nullable String serverUrl,
        @Nullable McpProtocolVersion protocolVersion,
        @Nullable Set<McpProtocolVersion> supportedProtocolVersions,
        @Nullable Set<McpProtocolVersion> endpointProtocolVersions,
        @Nullable Map<String, Object> upstreamAuth,
        String environmentId,
        String organizationId,
        String createdByUserId,
        Instant createdAt,
        @Nullable String specification,
        @Nullable McpAmProvisionSnapshot amProvision) {

    /**
     * Only name and description come from the general section. Everything else, including id,
     * mode, context path and the AM snapshot, is carried over. A null description in general
     * clears the current one.
     */
    public McpProxyGammaRecord withGeneral(DeployableGeneral general) {
        return new McpProxyGammaRecord(
                id,
                entityId,
                general.name(),
                general.description(),
                contextPath,
                mode,
                serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                upstreamAuth,
                environmentId,
                organizationId,
                createdByUserId,
                createdAt,
                specification,
                amProvision);
    }
}
