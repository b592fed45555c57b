package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import com.fasterxml.jackson.databind.JsonNode;

import org.jspecify.annotations.Nullable;

/**
 * Toggles JWKS with an inline key set, a URI, or neither, since both are nullable.
 */
public record SetJwksRequest(boolean enabled, @Nullable JsonNode jwks, @Nullable String jwksUri) {}
