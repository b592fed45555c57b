/*
 * Full view of one MCP proxy as read from APIM, enriched one concern at a time through copy
 * methods. fromApim builds the bare APIM view with every Gamma-side and connection field empty.
 * Each with method returns a new record that replaces one field or a pair of fields and carries
 * all the others over unchanged, so calls can be chained. No compact constructor validates or
 * copies components, so the lists and sets passed in are the instances stored. Each copy lists all
 * nineteen components by position, so adding a component means updating every constructor call
 * here.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Application-layer representation of one APIM MCP Proxy API detail.
 *
 * <p>Carries APIM-only fields the slim {@link McpProxy} does not expose.
 */
public record McpProxyDetail(
        String id,
        @Nullable String entityId,
        String name,
        McpStatus status,
        @Nullable String apiVersion,
        @Nullable McpVisibility visibility,
        @Nullable Instant createdAt,
        @Nullable Instant updatedAt,
        @Nullable McpProxyPrimaryOwner primaryOwner,
        List<McpProxyEndpointGroup> endpointGroups,
        @Nullable String description,
        @Nullable String contextPath,
        @Nullable String serverUrl,
        @Nullable McpProtocolVersion protocolVersion,
        @Nullable Set<McpProtocolVersion> supportedProtocolVersions,
        @Nullable Set<McpProtocolVersion> endpointProtocolVersions,
        McpProxyMode mode,
        boolean fgaEnabled,
        @Nullable String mcpUrl) {

    /**
     * Only APIM-provided facts are set: entity id, owner, description, connection and protocol
     * fields are null, the mode is PROXY and FGA is off.
     */
    public static McpProxyDetail fromApim(
            String id,
            String name,
            McpStatus status,
            @Nullable String apiVersion,
            @Nullable McpVisibility visibility,
            @Nullable Instant createdAt,
            @Nullable Instant updatedAt,
            List<McpProxyEndpointGroup> endpointGroups) {
        return new McpProxyDetail(
                id,
                null,
                name,
                status,
                apiVersion,
                visibility,
                createdAt,
                updatedAt,
                null,
                endpointGroups,
                null,
                null,
                null,
                null,
                null,
                null,
                McpProxyMode.PROXY,
                false,
                null);
    }

    /**
     * A derived value wins only when it is non-null. For example, passing null and a server URL
     * keeps the current contextPath and changes only serverUrl. Passing null for both returns an
     * equal copy.
     */
    public McpProxyDetail withApimDerivedConnection(@Nullable String derivedContextPath, @Nullable String derivedServerUrl) {
        return new McpProxyDetail(
                id,
                entityId,
                name,
                status,
                apiVersion,
                visibility,
                createdAt,
                updatedAt,
                primaryOwner,
                endpointGroups,
                description,
                derivedContextPath != null ? derivedContextPath : contextPath,
                derivedServerUrl != null ? derivedServerUrl : serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                mode,
                fgaEnabled,
                mcpUrl);
    }

    /**
     * The description is set as given, so null clears it rather than keeping the old text.
     */
    public McpProxyDetail withDescription(@Nullable String newDescription) {
        return new McpProxyDetail(
                id,
                entityId,
                name,
                status,
                apiVersion,
                visibility,
                createdAt,
                updatedAt,
                primaryOwner,
                endpointGroups,
                newDescription,
                contextPath,
                serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                mode,
                fgaEnabled,
                mcpUrl);
    }

    /**
     * Status and visibility are replaced together; a null visibility is stored as null, not
     * ignored.
     */
    public McpProxyDetail withRuntimeState(McpStatus newStatus, @Nullable McpVisibility newVisibility) {
        return new McpProxyDetail(
                id,
                entityId,
                name,
                newStatus,
                apiVersion,
                newVisibility,
                createdAt,
                updatedAt,
                primaryOwner,
                endpointGroups,
                description,
                contextPath,
                serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                mode,
                fgaEnabled,
                mcpUrl);
    }

    /**
     * A null owner clears any current primary owner.
     */
    public McpProxyDetail withPrimaryOwner(@Nullable McpProxyPrimaryOwner owner) {
        return new McpProxyDetail(
                id,
                entityId,
                name,
                status,
                apiVersion,
                visibility,
                createdAt,
                updatedAt,
                owner,
                endpointGroups,
                description,
                contextPath,
                serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                mode,
                fgaEnabled,
                mcpUrl);
    }

    /** Returns a copy with the given mode. */
    public McpProxyDetail withMode(McpProxyMode newMode) {
        // Only the mode slot changes; fgaEnabled is left as it is even when switching between
        // modes.
        return new McpProxyDetail(
                id,
                entityId,
                name,
                status,
                apiVersion,
                visibility,
                createdAt,
                updatedAt,
                primaryOwner,
                endpointGroups,
                description,
                contextPath,
                serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                newMode,
                fgaEnabled,
                mcpUrl);
    }

    /** Returns a copy with the given FGA flag. */
    public McpProxyDetail withFgaEnabled(boolean enabled) {
        // The flag is set unconditionally and the mode is not consulted, so a PROXY detail can
        // carry true.
        return new McpProxyDetail(
                id,
                entityId,
                name,
                status,
                apiVersion,
                visibility,
                createdAt,
                updatedAt,
                primaryOwner,
                endpointGroups,
                description,
                contextPath,
                serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                mode,
                enabled,
                mcpUrl);
    }

    /** Returns a copy with the given public MCP URL. */
    public McpProxyDetail withMcpUrl(@Nullable String url) {
        // Null is stored as given, which clears any previous URL.
        return new McpProxyDetail(
                id,
                entityId,
                name,
                status,
                apiVersion,
                visibility,
                createdAt,
                updatedAt,
                primaryOwner,
                endpointGroups,
                description,
                contextPath,
                serverUrl,
                protocolVersion,
                supportedProtocolVersions,
                endpointProtocolVersions,
                mode,
                fgaEnabled,
                url);
    }
}
