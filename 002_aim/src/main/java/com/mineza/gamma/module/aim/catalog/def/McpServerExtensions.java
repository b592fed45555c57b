/*
 * Immutable settings for reaching an MCP server: transport, endpoint, header or OAuth client
 * credentials, accepted protocol versions and an open-ended shared configuration map. Jackson
 * builds it through the canonical constructor and leaves null components out when writing JSON.
 * The two shorter constructors chain to the canonical one and set the omitted trailing components
 * to null.
 */
package com.mineza.gamma.module.aim.catalog.def;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/** Shared MCP server config. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record McpServerExtensions(
        String description,
        String transport,
        String endpoint,
        String type,
        String authType,
        String authHeaderName,
        String authHeaderValue,
        String oauthClientId,
        String oauthTokenUrl,
        String oauthScope,
        String oauthClientSecret,
        List<String> protocolVersions,
        Map<String, Object> sharedConfiguration) {

    /**
     * Marks the compact canonical constructor as the one Jackson uses, rather than either shorter
     * overload; it has no body, so no component is checked or normalised.
     */
    @JsonCreator
    public McpServerExtensions {}

    /**
     * Overload for callers without a shared configuration map; sharedConfiguration becomes null.
     */
    public McpServerExtensions(
            String description,
            String transport,
            String endpoint,
            String type,
            String authType,
            String authHeaderName,
            String authHeaderValue,
            String oauthClientId,
            String oauthTokenUrl,
            String oauthScope,
            String oauthClientSecret,
            List<String> protocolVersions) {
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
                null);
    }

    /**
     * Overload taking only the first eleven components; protocolVersions and sharedConfiguration
     * both become null, so neither appears in the serialized JSON.
     */
    public McpServerExtensions(
            String description,
            String transport,
            String endpoint,
            String type,
            String authType,
            String authHeaderName,
            String authHeaderValue,
            String oauthClientId,
            String oauthTokenUrl,
            String oauthScope,
            String oauthClientSecret) {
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
                null);
    }
}
