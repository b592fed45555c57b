/*
 * Writes an environment audit log entry when an MCP server's protocol versions change. The entry
 * records the acting user, the server id as a property, and the old and new version lists as
 * before-and-after payloads.
 */
package com.mineza.gamma.module.aim.infra.adapter.mcp_server;

import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerAuditPort;

import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditProperties;
import io.gravitee.apim.core.audit.model.EnvironmentAuditLogEntity;
import io.gravitee.apim.core.audit.model.event.AuditEvent;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Records management audit events for changes to an MCP server. <p> Audit failures are not caught
 * here and propagate to the caller.
 */
@Component
@RequiredArgsConstructor
public class McpServerAuditRecorder implements McpServerAuditPort {

    private final AuditDomainService auditService;

    @Override
    public void protocolVersionsChanged(
            final String organizationId,
            final String environmentId,
            final @Nullable String userId,
            final String serverId,
            final String serverName,
            final @Nullable List<String> before,
            final List<String> after
    ) {
        // Map.of rejects null values, so serverId must be present. userId may be null, and a null
        // before list records no old value rather than an empty one. The timestamp comes from the
        // system clock in the default zone.
        auditService.createEnvironmentAuditLog(
                EnvironmentAuditLogEntity.builder()
                        .organizationId(organizationId)
                        .environmentId(environmentId)
                        .actor(AuditActor.builder().userId(userId).build())
                        .properties(Map.of(AuditProperties.MCP_SERVER, serverId))
                        .event(McpServerAuditEvent.MCP_SERVER_PROTOCOL_VERSIONS_UPDATED)
                        .oldValue(before == null ? null : new ProtocolVersionsView(serverId, serverName, before))
                        .newValue(new ProtocolVersionsView(serverId, serverName, after))
                        .createdAt(ZonedDateTime.now())
                        .build()
        );
    }

    /**
     * Event type stored on the entry; implementing AuditEvent lets it be passed to the entity
     * builder's event setter.
     */
    public enum McpServerAuditEvent implements AuditEvent {
        MCP_SERVER_PROTOCOL_VERSIONS_UPDATED,
    }

    /**
     * Audit payload carrying the server's protocol versions.
     */
    record ProtocolVersionsView(String serverId, String serverName, List<String> protocolVersions) {

    }

}
