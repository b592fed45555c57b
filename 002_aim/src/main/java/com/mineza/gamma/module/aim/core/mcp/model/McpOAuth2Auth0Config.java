package com.mineza.gamma.module.aim.core.mcp.model;

import jakarta.validation.constraints.NotBlank;

/** Configuration of an Auth0 OAuth2 authorization server. */
public record McpOAuth2Auth0Config(@NotBlank String name, @NotBlank String domain, @NotBlank String audience) {}
