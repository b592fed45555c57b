/*
 * Client metadata resolved from a CIMD URL. clientName and the auth and type fields may be null,
 * the four list fields are non-null, and raw holds the complete JSON node as well.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

    public record CimdMetadata(
            @Nullable String clientName,
            List<String> redirectUris,
            List<String> grantTypes,
            List<String> responseTypes,
            List<String> scopes,
            @Nullable String tokenEndpointAuthMethod,
            @Nullable String applicationType,
            @Nullable String jwksUri,
            JsonNode raw
    ) {}
