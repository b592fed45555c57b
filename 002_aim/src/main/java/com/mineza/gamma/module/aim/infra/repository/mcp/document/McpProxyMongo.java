/*
 * Record persisted to Mongo, holding one MCP proxy, plain or studio, with studio backends and the
 * AM provision snapshot as nested records. The collection name is resolved through an expression
 * that prepends the management.mongodb.prefix property, so a prefix of "dev_" gives
 * "dev_aim_mcp_proxies".
 */
package com.mineza.gamma.module.aim.infra.repository.mcp.document;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** Storage-specific Mongo document bound to {@code aim_mcp_proxies}. */
@Document(
        collection =
                "#{@environment.getProperty('management.mongodb.prefix')}aim_mcp_proxies")
public record McpProxyMongo(
        @Id String id,
        String entityId,
        String name,
        @Nullable String description,
        String contextPath,
        String mode,
        @Nullable String serverUrl,
        @Nullable String protocolVersion,
        @Nullable List<String> supportedProtocolVersions,
        @Nullable List<String> endpointProtocolVersions,
        @Nullable Map<String, Object> upstreamAuth,
        String environmentId,
        String organizationId,
        String createdByUserId,
        Instant createdAt,
        Instant updatedAt,
        @Nullable String specification,
        @Nullable List<StudioBackend> backends,
        @Nullable AmProvisionSnapshot amProvision) {

    /**
     * Embedded AM provision data; toolScopes is null when the mapper found no tool scopes to
     * store.
     */
    public record AmProvisionSnapshot(
            String resourceId,
            @Nullable String domainId,
            List<String> createdScopeIds,
            @Nullable List<String> toolScopes) {}

    /**
     * One studio backend as stored, with the catalog source UUID kept as a string and upstream
     * auth as a connector map.
     */
    public record StudioBackend(
            String name,
            String catalogSourceId,
            String serverUrl,
            @Nullable String protocolVersion,
            @Nullable Map<String, Object> upstreamAuth,
            @Nullable String declaredRef) {}
}
