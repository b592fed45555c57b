package com.mineza.gamma.module.aim.core.mcp.model;

/**
 * The security shape of an MCP-proxy plan.
 */
public enum McpPlanSecurityType {
    API_KEY,
    OAUTH2_AM,
    OAUTH2_GENERIC,
    OAUTH2_AUTH0,
    /** The {@code OAUTH2} security unit, authenticating against a named OAuth resource. */
    OAUTH2,
    KEYLESS,
    /** Native JWT — JWKS URL / given key / gateway keys. */
    JWT,
    /**
     * Native mTLS — the plan carries no policy configuration.
     */
    MTLS,
    /**
     * A security mode the MCP module does not support.
     */
    UNSUPPORTED,
}
