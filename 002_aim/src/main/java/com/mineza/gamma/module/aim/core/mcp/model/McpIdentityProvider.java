package com.mineza.gamma.module.aim.core.mcp.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * An identity-provider registration that an MCP proxy's OAuth plans depend on, derived from the plan commands.
 */
public sealed interface McpIdentityProvider permits McpIdentityProvider.GraviteeAm,
    McpIdentityProvider.Generic, McpIdentityProvider.Auth0 {
    /**
     * The provider name (the AM resource name for {@link GraviteeAm}).
     */
    String name();

    /**
     * The distinct providers a plan list registers, first-seen-wins by {@link #name()}. Only the AM, generic and
     * Auth0 OAuth2 plans contribute a provider.
     */
    static List<McpIdentityProvider> fromPlans(List<? extends CreateMcpProxyPlanCommand> plans) {
        // LinkedHashMap keeps first-seen order. putIfAbsent keeps the first provider for a name,
        // so a later plan with the same name but a different configuration is dropped.
        LinkedHashMap<String, McpIdentityProvider> byName = new LinkedHashMap<>();
        for (var plan : plans) {
            // This switch expression has no default, so a new security variant fails to compile
            // until it is listed here.
            McpIdentityProvider provider = switch (plan.security()) {
                case McpProxyPlanSecurity.OAuth2Am am -> new GraviteeAm(am.resourceName());
                case McpProxyPlanSecurity.OAuth2Generic generic -> new Generic(generic.configuration());
                case McpProxyPlanSecurity.OAuth2Auth0 auth0 -> new Auth0(auth0.configuration());
                // A plain OAuth2 plan only references a resource by name, so it contributes no
                // provider.
                case McpProxyPlanSecurity.OAuth2 ignored -> null;
                case McpProxyPlanSecurity.ApiKey ignored -> null;
                case McpProxyPlanSecurity.Keyless ignored -> null;
                case McpProxyPlanSecurity.Jwt ignored -> null;
                case McpProxyPlanSecurity.Mtls ignored -> null;
                case McpProxyPlanSecurity.Unsupported ignored -> null;
            };
            if (provider != null) {
                byName.putIfAbsent(provider.name(), provider);
            }
        }
        return List.copyOf(byName.values());
    }

    /**
     * The default AM resource name.
     */
    String DEFAULT_AM_RESOURCE_NAME = "gravitee-am";

    /** Gravitee AM provider, identified by its resource name. */
    record GraviteeAm(@NotBlank String name) implements McpIdentityProvider {}


    /** Generic OAuth2 provider, named by its configuration. */
    record Generic(@NotNull @Valid McpOAuth2GenericPlanConfig configuration) implements McpIdentityProvider {
        @Override
        public String name() {
            // Generic, Auth0 and AM names share one key space in fromPlans, so equal names collide
            // there.
            return configuration.name();
        }
    }

    /** Auth0 provider, named by its configuration. */
    record Auth0(@NotNull @Valid McpOAuth2Auth0Config configuration) implements McpIdentityProvider {
        @Override
        public String name() {
            return configuration.name();
        }
    }
}
