/*
 * Converts MCP servers both ways between the core model, which uses string ids, and the catalog
 * model, which uses UUID ids. The top-level toCatalog and toCoreModel convert the ids and pass the
 * nested definition and extensions to private mirror-image helpers. Each helper returns null for a
 * null input and otherwise rebuilds the nested record field by field. The class keeps no state and
 * is reached through INSTANCE.
 */
package com.mineza.gamma.module.aim.infra.adapter.mcp_server;

import com.mineza.gamma.module.aim.catalog.def.McpServerDefinition;
import com.mineza.gamma.module.aim.catalog.def.McpServerExtensions;
import com.mineza.gamma.module.aim.catalog.def.ServerInfo;
import com.mineza.gamma.module.aim.catalog.model.McpServer;

import java.util.UUID;

/**
 * Maps <strong>McpServer</strong> between the core model and the catalog model
 * (catalog/model). Two distinct types with the same concept: core uses plain {@code String} ids, the
 * catalog one uses {@code UUID}. This adapter handles the UUID ↔ String conversion.
 * <p>
 * Singleton: {@link #INSTANCE}.
 */
public final class McpServerAdapter {

    /**
     * Created once when the class loads; the private constructor keeps it the only instance.
     */
    public static final McpServerAdapter INSTANCE = new McpServerAdapter();

    private McpServerAdapter() {
    }

    /**
     * Converts a core model to a catalog model.
     */
    public McpServer toCatalog(final com.mineza.gamma.module.aim.core.mcp_server.model.McpServer server) {
        // A malformed id, sourceId or parentId makes UUID.fromString throw
        // IllegalArgumentException. An absent sourceId or parentId stays null.
        return new McpServer(
                UUID.fromString(server.id()),
                server.slug(),
                server.sourceId() != null ? UUID.fromString(server.sourceId()) : null,
                server.sourceKind(),
                server.parentId() != null ? UUID.fromString(server.parentId()) : null,
                server.environmentId(),
                server.organizationId(),
                server.creationDate(),
                server.updateDate(),
                server.metadata(),
                toCatalogDefinition(server.definition()),
                toCatalogExtensions(server.extensions())
        );
    }

    /**
     * Converts a catalog model to a core model.
     */
    public com.mineza.gamma.module.aim.core.mcp_server.model.McpServer toCoreModel(final McpServer item) {
        // Ids come back through UUID.toString in lower-case hyphenated form, so a round trip turns
        // upper-case ids into lower case.
        return com.mineza.gamma.module.aim.core.mcp_server.model.McpServer.builder()
                .id(item.id().toString())
                .slug(item.slug())
                .sourceId(item.sourceId() != null ? item.sourceId().toString() : null)
                .sourceKind(item.sourceKind())
                .parentId(item.parentId() != null ? item.parentId().toString() : null)
                .environmentId(item.environmentId())
                .organizationId(item.organizationId())
                .creationDate(item.creationDate())
                .updateDate(item.updateDate())
                .metadata(item.metadata())
                .definition(toCoreDefinition(item.definition()))
                .extensions(toCoreExtensions(item.extensions()))
                .build();
    }

    private static McpServerDefinition toCatalogDefinition(
            final com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition def) {
        if (def == null) {
            return null;
        }
        // ServerInfo has its own type on each side, so it is rebuilt from name and version. A
        // missing one stays null instead of becoming an empty record.
        final ServerInfo serverInfo = def.serverInfo() == null
                ? null
                : new ServerInfo(def.serverInfo().name(), def.serverInfo().version());
        return new McpServerDefinition(
                serverInfo,
                def.protocolVersion(),
                def.capabilities(),
                def.instructions()
        );
    }

    /**
     * Inverse of toCatalogDefinition: protocolVersion, capabilities and instructions move across
     * without conversion.
     */
    private static com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition toCoreDefinition(
            final McpServerDefinition def) {
        if (def == null) {
            return null;
        }
        final com.mineza.gamma.module.aim.core.mcp_server.model.ServerInfo serverInfo = def.serverInfo() == null
                ? null
                : new com.mineza.gamma.module.aim.core.mcp_server.model.ServerInfo(
                def.serverInfo().name(),
                def.serverInfo().version()
        );
        return new com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition(
                serverInfo,
                def.protocolVersion(),
                def.capabilities(),
                def.instructions()
        );
    }

    private static McpServerExtensions toCatalogExtensions(
            final com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions ext) {
        if (ext == null) {
            return null;
        }

        // Thirteen positional arguments, including the auth header value and OAuth client secret.
        // Many are strings, so swapping two would still compile; keep this order matched to the
        // catalog constructor.
        return new McpServerExtensions(
                ext.description(),
                ext.transport(),
                ext.endpoint(),
                ext.type(),
                ext.authType(),
                ext.authHeaderName(),
                ext.authHeaderValue(),
                ext.oauthClientId(),
                ext.oauthTokenUrl(),
                ext.oauthScope(),
                ext.oauthClientSecret(),
                ext.protocolVersions(),
                ext.sharedConfiguration()
        );
    }

    private static com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions toCoreExtensions(
            final McpServerExtensions ext) {
        if (ext == null) {
            return null;
        }

        // Mirror of toCatalogExtensions with the same argument order, so a field added to one side
        // must be added to both converters.
        return new com.mineza.gamma.module.aim.core.mcp_server.model.
                McpServerExtensions(ext.description(),
                ext.transport(),
                ext.endpoint(),
                ext.type(),
                ext.authType(),
                ext.authHeaderName(),
                ext.authHeaderValue(),
                ext.oauthClientId(),
                ext.oauthTokenUrl(),
                ext.oauthScope(),
                ext.oauthClientSecret(),
                ext.protocolVersions(),
                ext.sharedConfiguration()
        );
    }

}
