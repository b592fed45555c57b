package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Read-only preview of an MCP-proxy import payload, built by {@link #of} from the mode-aware
 * {@link McpProxyImportEnvelope}.
 *
 * @param toolCount     Studio tool count; {@code 0} for Proxy
 * @param promptCount   Studio prompt count; {@code 0} for Proxy
 * @param resourceCount Studio resource count; {@code 0} for Proxy
 */
public record McpProxyImportPreview(
        String name,
        String version,
        @Nullable String description,
        String contextPath,
        McpProxyMode mode,
        /** Proxy only — the upstream server URL; {@code null} for Studio. */
        @Nullable String serverUrl,
        /** Whether the payload carries upstream-authentication material. */
        boolean upstreamAuthProvided,
        List<Plan> plans,
        int toolCount,
        int promptCount,
        int resourceCount) {

    /** One plan as carried by the payload — security type plus validation. */
    public record Plan(
            String name,
            McpPlanSecurityType securityType,
            PlanValidation validation) {}

    /**
     * The switch is exhaustive over the sealed envelope, so a new variant will not compile until
     * it is handled here.
     */
    public static McpProxyImportPreview of(McpProxyImportEnvelope envelope) {
        return switch (envelope) {
            case McpProxyImportEnvelope.Proxy proxy -> {
                // Upstream auth counts as provided only when it is non-null and non-empty. Proxy
                // imports always report zero tools, prompts and resources.
                var c = proxy.command();
                yield new McpProxyImportPreview(
                        c.name(),
                        c.version(),
                        c.description(),
                        c.contextPath(),
                        McpProxyMode.PROXY,
                        c.serverUrl(),
                        c.upstreamAuth() != null && !c.upstreamAuth().isEmpty(),
                        plans(c.plans()),
                        0,
                        0,
                        0);
            }
            case McpProxyImportEnvelope.Studio studio -> {
                // Studio has no server URL. Its upstream auth is read without a null check, so it
                // must be present. The counts are the sizes of the specification's id lists; for
                // example, 3 tool ids give toolCount 3.
                var c = studio.command();
                yield new McpProxyImportPreview(
                        c.name(),
                        c.version(),
                        c.description(),
                        c.contextPath(),
                        McpProxyMode.STUDIO,
                        null,
                        !c.upstreamAuth().isEmpty(),
                        plans(c.plans()),
                        c.specification().toolIds().size(),
                        c.specification().promptIds().size(),
                        c.specification().resourceIds().size());
            }
        };
    }

    /**
     * Studio and Proxy commands both supply plans of the type ImportMcpProxyCommand.Plan. Input
     * order is kept.
     */
    private static List<Plan> plans(List<ImportMcpProxyCommand.Plan> plans) {
        return plans.stream()
                .map(plan -> new Plan(plan.name(), plan.security().type(), plan.validation()))
                .toList();
    }
}
