package com.mineza.gamma.module.aim.core.mcp.model;

import java.util.List;
import java.util.Set;

/**
 * Utility helpers for the per-tool AM scopes: querying them on a record and
 * stripping them from plan security.
 */
public final class McpAmToolScopes {

    /**
     * Static helpers only; never instantiated.
     */
    private McpAmToolScopes() {}

    /**
     * Returns the per-tool AM scope IDs stored on the record.
     * Falls back to an empty set when {@code amProvision} is absent.
     */
    public static Set<String> of(McpProxyGammaRecord record) {
        // toolScopes() is never null once a snapshot exists; Set.copyOf also drops duplicate IDs.
        return record.amProvision() == null
                ? Set.of()
                : Set.copyOf(record.amProvision().toolScopes());
    }

    /**
     * Strips per-tool AM scope IDs from an {@link McpProxyPlanSecurity.OAuth2Am}
     * plan security. All other security variants are returned unchanged.
     *
     * @param security   the plan security to strip
     * @param toolScopes the per-tool scope IDs to remove; returned unchanged when empty
     * @return the stripped security, or the original instance when nothing changed
     */
    public static McpProxyPlanSecurity strip(McpProxyPlanSecurity security, Set<String> toolScopes) {
        // All three conditions must hold. Null declared scopes leave nothing to filter, and other
        // security variants pass through.
        if (!toolScopes.isEmpty()
                && security instanceof McpProxyPlanSecurity.OAuth2Am am
                && am.configuration().scopes() != null) {
            // Keeps the order of the remaining scopes: [read, tool-a, write] minus {tool-a} gives
            // [read, write].
            List<String> declared = am.configuration().scopes().stream()
                    .filter(scope -> !toolScopes.contains(scope))
                    .toList();
            // Rebuilds the config from the filtered scopes alone; resourceName is carried over.
            return new McpProxyPlanSecurity.OAuth2Am(
                    new McpOAuth2AmPlanConfig(declared),
                    am.resourceName());
        }
        return security;
    }

    /**
     * Strips per-tool AM scope IDs from an {@link McpProxyPlan}, delegating to
     * {@link #strip(McpProxyPlanSecurity, Set)} on its security variant.
     *
     * @param plan       the plan to strip
     * @param toolScopes the per-tool scope IDs to remove; returned unchanged when empty
     * @return the stripped plan copy, or the original instance when nothing changed
     */
    public static McpProxyPlan strip(McpProxyPlan plan, Set<String> toolScopes) {
        McpProxyPlanSecurity security = strip(plan.security(), toolScopes);
        // Reference comparison: the plan is copied only when strip returned a different security
        // instance.
        return security == plan.security() ? plan : plan.withSecurity(security);
    }
}
