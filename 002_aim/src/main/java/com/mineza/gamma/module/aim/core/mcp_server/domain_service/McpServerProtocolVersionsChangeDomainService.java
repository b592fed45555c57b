package com.mineza.gamma.module.aim.core.mcp_server.domain_service;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioServerVersionsSyncDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.CatalogServerConnection;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerProtocolVersions;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerAuditPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Owns the consequences of a write to a server: protocol-version changes are audited, and
 * changes to its URL, connection settings or protocol versions are synced to the Studios.
 */
@DomainService
@AllArgsConstructor
public class McpServerProtocolVersionsChangeDomainService {

    private final McpServerAuditPort auditPort;
    private final McpStudioServerVersionsSyncDomainService studioSync;

    /**
     * Runs every consequence of a completed write.
     *
     * @param before the server state before the write, or {@code null} for a create
     * @param after the server just written
     * @param ctx the admin context of the write
     * @param userId the admin user id recorded in the audit entry
     */
    public McpStudioServerVersionsSyncDomainService.@Nullable Result afterWrite(
        @Nullable McpServer before,
        McpServer after,
        ExecutionContext ctx,
        @Nullable String userId
    ) {
        // On a create this is null, and a set never equals null. So a create is always audited,
        // with no previous list.
        Set<McpProtocolVersion> versionsBefore = before != null ? McpServerProtocolVersions.effective(before) : null;
        Set<McpProtocolVersion> versionsAfter = McpServerProtocolVersions.effective(after);
        boolean versionsChanged = !versionsAfter.equals(versionsBefore);

        if (versionsChanged) {
            auditPort.protocolVersionsChanged(
                ctx.getOrganizationId(),
                ctx.getEnvironmentId(),
                userId,
                after.id(),
                serverName(after),
                versionsBefore != null ? McpProtocolVersionPolicy.sortedValues(versionsBefore) : null,
                McpProtocolVersionPolicy.sortedValues(versionsAfter)
            );
        }
        // Nothing to sync for a create.
        if (before == null) {
            return null;
        }

        ArrayList<String> changes = new ArrayList<>();
        // The comparisons are null-safe, so missing extensions on both sides count as no change.
        if (!Objects.equals(endpoint(before), endpoint(after))) {
            changes.add("URL");
        }
        if (!Objects.equals(settings(before), settings(after))) {
            changes.add("connection settings");
        }
        if (versionsChanged) {
            changes.add("MCP specification versions");
        }
        if (changes.isEmpty()) {
            // The write changed none of the synced settings.
            return null;
        }
        // All changes travel in one sync with one reason.
        return studioSync.sync(
            ctx,
            userId,
            UUID.fromString(after.id()),
            new CatalogServerConnection(
                Objects.requireNonNullElse(endpoint(after), ""),
                versionsAfter,
                settings(after)
            ),
            "Catalog MCP server updated: " + String.join(", ", changes)
        );
    }

    private static @Nullable String endpoint(McpServer server) {
        return server.extensions() != null ? server.extensions().endpoint() : null;
    }

    private static @Nullable Map<String, Object> settings(McpServer server) {
        return server.extensions() != null ? server.extensions().sharedConfiguration() : null;
    }

    private static String serverName(McpServer server) {
        // Without server info, the audit entry names the server by its id.
        return server.definition() != null && server.definition().serverInfo() != null
            ? server.definition().serverInfo().name()
            : server.id();
    }
}
