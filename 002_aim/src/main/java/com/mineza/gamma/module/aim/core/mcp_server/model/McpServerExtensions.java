package com.mineza.gamma.module.aim.core.mcp_server.model;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The MCP server's extension payload: description, transport, endpoint and auth settings.
 * {@code protocolVersions} is the optional declared set of protocol versions; null defers to
 * discovery or the default. {@code sharedConfiguration} is an open map of further server-level
 * settings; it may be null.
 */
public record McpServerExtensions(
    @Nullable String description,
    @Nullable String transport,
    @Nullable String endpoint,
    @Nullable String type,
    @Nullable String authType,
    @Nullable String authHeaderName,
    @Nullable String authHeaderValue,
    @Nullable String oauthClientId,
    @Nullable String oauthTokenUrl,
    @Nullable String oauthScope,
    @Nullable String oauthClientSecret,
    @Nullable List<String> protocolVersions,
    @Nullable Map<String, Object> sharedConfiguration
) {
    /** Constructor without {@code sharedConfiguration}: sets it {@code null}. */
    public McpServerExtensions(
        @Nullable String description,
        @Nullable String transport,
        @Nullable String endpoint,
        @Nullable String type,
        @Nullable String authType,
        @Nullable String authHeaderName,
        @Nullable String authHeaderValue,
        @Nullable String oauthClientId,
        @Nullable String oauthTokenUrl,
        @Nullable String oauthScope,
        @Nullable String oauthClientSecret,
        @Nullable List<String> protocolVersions
    ) {
        // Delegates with sharedConfiguration null.
        this(
            description,
            transport,
            endpoint,
            type,
            authType,
            authHeaderName,
            authHeaderValue,
            oauthClientId,
            oauthTokenUrl,
            oauthScope,
            oauthClientSecret,
            protocolVersions,
            null
        );
    }

    /** Constructor without {@code protocolVersions} and {@code sharedConfiguration}: sets both {@code null}. */
    public McpServerExtensions(
        @Nullable String description,
        @Nullable String transport,
        @Nullable String endpoint,
        @Nullable String type,
        @Nullable String authType,
        @Nullable String authHeaderName,
        @Nullable String authHeaderValue,
        @Nullable String oauthClientId,
        @Nullable String oauthTokenUrl,
        @Nullable String oauthScope,
        @Nullable String oauthClientSecret
    ) {
        // Delegates with protocolVersions and sharedConfiguration both null, as toExtensions
        // relies on.
        this(
            description,
            transport,
            endpoint,
            type,
            authType,
            authHeaderName,
            authHeaderValue,
            oauthClientId,
            oauthTokenUrl,
            oauthScope,
            oauthClientSecret,
            null,
            null
        );
    }

    /** A copy carrying the given declared protocol versions. */
    public McpServerExtensions withProtocolVersions(@Nullable List<String> protocolVersions) {
        // sharedConfiguration is carried over unchanged.
        return new McpServerExtensions(
            description,
            transport,
            endpoint,
            type,
            authType,
            authHeaderName,
            authHeaderValue,
            oauthClientId,
            oauthTokenUrl,
            oauthScope,
            oauthClientSecret,
            protocolVersions,
            sharedConfiguration
        );
    }

    /** A copy carrying the given {@code sharedConfiguration}; null clears it. */
    public McpServerExtensions withSharedConfiguration(@Nullable Map<String, Object> sharedConfiguration) {
        // The parameter shadows the field, so the new value is used and every other field is kept.
        return new McpServerExtensions(
            description,
            transport,
            endpoint,
            type,
            authType,
            authHeaderName,
            authHeaderValue,
            oauthClientId,
            oauthTokenUrl,
            oauthScope,
            oauthClientSecret,
            protocolVersions,
            sharedConfiguration
        );
    }

    /**
     * Takes {@code protocolVersions} and {@code sharedConfiguration} from {@code stored} where this
     * payload has none; every other field comes from this payload.
     */
    public McpServerExtensions keepingChoicesOf(@Nullable McpServerExtensions stored) {
        // With no stored payload, nothing is inherited and this instance is returned as is.
        if (stored == null) {
            return this;
        }
        // Only null inherits. An empty list or map is non-null and wins, so protocolVersions = []
        // stays [] even when stored has versions.
        return new McpServerExtensions(
            description,
            transport,
            endpoint,
            type,
            authType,
            authHeaderName,
            authHeaderValue,
            oauthClientId,
            oauthTokenUrl,
            oauthScope,
            oauthClientSecret,
            protocolVersions != null ? protocolVersions : stored.protocolVersions(),
            sharedConfiguration != null ? sharedConfiguration : stored.sharedConfiguration()
        );
    }
}
