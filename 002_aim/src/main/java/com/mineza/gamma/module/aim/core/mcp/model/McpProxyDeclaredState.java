package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;

import io.gravitee.definition.model.v4.flow.Flow;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Declared MCP Proxy graph.
 *
 * @param proxy             the Gamma record of the MCP proxy
 * @param plans             declared plans, without closed ones, sorted by name
 * @param identityProviders declared identity providers, sorted by name
 * @param state             declared lifecycle state
 * @param flows             declared flows and APIM flow-execution mode
 * @param planFlows         declared per-plan flows keyed by {@link McpProxyPlan#id()}
 * @param studio            the Studio-mode declared state
 */
public record McpProxyDeclaredState(
        McpProxyGammaRecord proxy,
        List<McpProxyPlan> plans,
        List<McpIdentityProvider> identityProviders,
        McpProxyLifecycleState state,
        McpProxyFlows flows,
        Map<String, List<Flow>> planFlows,
        @Nullable StudioState studio) {

    /**
     * The canonical form filters and sorts every list, so equal declarations compare equal
     * whatever order they arrived in.
     */
    public McpProxyDeclaredState {
        // Closed plans are removed from the declaration.
        plans = plans.stream()
                .filter(plan -> plan.status() != PlanStatus.CLOSED)
                .sorted(Comparator.comparing(McpProxyPlan::name))
                .toList();
        // Strip the proxy's AM tool scopes from each plan.
        Set<String> toolScopes = McpAmToolScopes.of(proxy);
        // Runs after the CLOSED filter, so closed plans are never stripped.
        plans = plans.stream()
                .map(plan -> McpAmToolScopes.strip(plan, toolScopes))
                .toList();
        identityProviders = identityProviders.stream()
                .sorted(Comparator.comparing(McpIdentityProvider::name))
                .toList();
        // Must come before the STUDIO check below, which dereferences flows.
        flows = flows == null ? McpProxyFlows.none() : flows;
        // Studio proxies never keep FGA flows.
        if (proxy.mode() == McpProxyMode.STUDIO) {
            // The flow-execution setting is kept; only the flow list loses its FGA flows.
            flows = new McpProxyFlows(flows.flowExecution(), McpFgaFlows.withoutFga(flows.flows()));
        }
        // Null becomes an empty map. Otherwise the map is copied immutably.
        planFlows = planFlows == null ? Map.of() : Map.copyOf(planFlows);
    }

    /**
     * Declared Studio composition: the enabled tools, the per-server upstream-auth overrides and the
     * FGA toggle.
     *
     * @param enableFGA whether the Studio MCP API is FGA-enabled
     */
    public record StudioState(
            List<ToolState> tools,
            List<AuthState> upstreamAuth,
            boolean enableFGA) {

        /**
         * Tools are ordered by server ref, then by tool name. Auth entries are ordered by server
         * ref only, and the stable sort keeps input order among equal refs.
         */
        public StudioState {
            tools = tools.stream()
                    .sorted(
                            Comparator.comparing(ToolState::serverRef)
                                    .thenComparing(ToolState::tool))
                    .toList();
            upstreamAuth = upstreamAuth.stream()
                    .sorted(Comparator.comparing(AuthState::serverRef))
                    .toList();
        }

        /** One enabled tool of a server. */
        public record ToolState(String serverRef, String tool, @Nullable String alias, @Nullable String entityId) {}

        /** One per-server upstream-auth override. */
        public record AuthState(String serverRef, @Nullable McpUpstreamAuth auth) {}
    }

    /**
     * The {@link Flow} steps declared for a specific plan, or empty when none.
     *
     * @param plan the plan whose flows are requested
     * @return the plan's declared flows, or an empty list when none were declared
     */
    public List<Flow> flowsOf(McpProxyPlan plan) {
        // A plan with no entry gets an empty list, never null.
        return planFlows.getOrDefault(plan.id(), List.of());
    }
}
