package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Resolved CIMD metadata, with the raw document in {@code raw}. */
public record CimdMetadataResponse(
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
