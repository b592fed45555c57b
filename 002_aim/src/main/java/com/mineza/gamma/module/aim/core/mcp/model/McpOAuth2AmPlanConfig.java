package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.List;

/** Configuration of a Gravitee AM OAuth2 plan: only the scopes. */
public record McpOAuth2AmPlanConfig(List<String> scopes) {
}
