/*
 * Produces the API shape for an MCP server entry from either of two models: the catalog McpServer
 * through fromCore, or the core mcp_server McpServer through fromCoreServer, which parses string
 * ids into UUIDs and converts its definition and extensions into the wire types. Both paths take
 * the discovered protocol version from the definition and redact the shared configuration. Both
 * leave studioSync null, so that key is absent from the JSON until a caller attaches counts with
 * withStudioSync.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.gamma.module.aim.catalog.def.McpServerDefinition;
import com.mineza.gamma.module.aim.catalog.def.ServerInfo;
import com.mineza.gamma.module.aim.catalog.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerProtocolVersions;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.shared.ConnectionSettingsSecrets;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpServerResponse(
        UUID id, String entityId, String slug, UUID sourceId, String sourceKind, UUID parentId,
        String environmentId, String organizationId,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
        Map<String, String> metadata,
        McpServerDefinition definition,
        McpServerExtensionsResponse extensions,
        StudioSync studioSync
) implements CatalogItemResponse {

    /**
     * Serialized as "kind"; it must stay identical to the "mcp-server" prefix passed to qualify in
     * both factories.
     */
    @JsonProperty("kind")
    public String kind() {
        return "mcp-server";
    }

    /**
     * Records are immutable, so this returns a copy with every other component carried over and
     * only studioSync replaced; passing null gives a response whose studioSync key is omitted.
     */
    public McpServerResponse withStudioSync(@Nullable StudioSync studioSync) {
        return new McpServerResponse(
                id, entityId, slug, sourceId, sourceKind, parentId,
                environmentId, organizationId,
                creationDate, updateDate,
                metadata, definition, extensions,
                studioSync);
    }

    /**
     * The definition's protocolVersion is read only when a definition exists; with no definition,
     * null is passed to the extensions mapping as the discovered version.
     */
    public static McpServerResponse fromCore(McpServer server) {
        return new McpServerResponse(
                server.id(),
                CatalogEntityId.qualify("mcp-server", server.slug()),
                server.slug(), server.sourceId(), server.sourceKind(), server.parentId(),
                server.environmentId(), server.organizationId(),
                server.creationDate(), server.updateDate(),
                server.metadata(), server.definition(),
                McpServerExtensionsResponse.fromCore(server.extensions(),
                        server.definition() != null ? server.definition().protocolVersion() : null),
                null);
    }

    /**
     * Maps the core {@link com.mineza.gamma.module.aim.core.mcp_server.model.McpServer} to the wire DTO with
     * redaction on {@link McpServerExtensionsResponse}.
     */
    public static McpServerResponse fromCoreServer(com.mineza.gamma.module.aim.core.mcp_server.model.McpServer server) {
        // UUID.fromString throws IllegalArgumentException for a malformed id and
        // NullPointerException for a null one, so id must be present and well formed; sourceId and
        // parentId are checked for null first and stay null when absent.
        return new McpServerResponse(
                UUID.fromString(server.id()),
                CatalogEntityId.qualify("mcp-server", server.slug()),
                server.slug(),
                server.sourceId() != null ? UUID.fromString(server.sourceId()) : null,
                server.sourceKind(),
                server.parentId() != null ? UUID.fromString(server.parentId()) : null,
                server.environmentId(), server.organizationId(),
                server.creationDate(), server.updateDate(),
                server.metadata(),
                toWireDefinition(server.definition()),
                toRedactedExtensions(server.extensions(),
                        server.definition() != null ? server.definition().protocolVersion() : null),
                null);
    }

    /**
     * Rebuilds the core definition in the catalog def type that the record holds; only
     * serverInfo's name and version are carried over, and a missing definition or serverInfo stays
     * null instead of failing.
     */
    private static McpServerDefinition toWireDefinition(
            com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition def) {
        if (def == null) {
            return null;
        }
        ServerInfo wireServerInfo = def.serverInfo() == null
                ? null
                : new ServerInfo(def.serverInfo().name(), def.serverInfo().version());
        return new McpServerDefinition(wireServerInfo, def.protocolVersion(), def.capabilities(), def.instructions());
    }

    /**
     * Same mapping as McpServerExtensionsResponse.fromCore, but it takes the core mcp_server
     * McpServerExtensions type; any change to the wire extension fields or to the redaction has to
     * be made in both places.
     */
    private static McpServerExtensionsResponse toRedactedExtensions(
            McpServerExtensions extensions,
            @Nullable String discoveredProtocolVersion) {
        if (extensions == null) {
            return null;
        }
        return new McpServerExtensionsResponse(
                extensions.description(),
                extensions.transport(),
                extensions.endpoint(),
                extensions.type(),
                extensions.authType(),
                extensions.authHeaderName(),
                extensions.oauthClientId(),
                extensions.oauthTokenUrl(),
                extensions.oauthScope(),
                McpProtocolVersionPolicy.sortedValues(
                        McpServerProtocolVersions.effective(extensions.protocolVersions(), discoveredProtocolVersion)),
                ConnectionSettingsSecrets.redacted(extensions.sharedConfiguration()));
    }

    /**
     * Three integer counts for redeployed, needs-deploy and failed, attached through
     * withStudioSync; neither factory sets them.
     */
    public record StudioSync(int redeployed, int needsDeploy, int failed) {
    }
}
