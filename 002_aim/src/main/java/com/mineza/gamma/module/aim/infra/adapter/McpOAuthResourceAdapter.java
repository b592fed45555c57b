package com.mineza.gamma.module.aim.infra.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2AmPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuthConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.ApimMcpProxyWriter;

import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Translates API oauth2 resources into the MCP proxy's domain concepts.
 *
 * <p>Three resource types are surfaced here:
 * <ul>
 *   <li>{@code oauth2-am-resource} - identity and token validation come from Gravitee
 *       AM, so only the resource name is read;</li>
 *   <li>{@code oauth2} (generic) and {@code oauth2-auth0} - read from their
 *       configuration: generic carries the authorization-server URL, the introspection
 *       and user-info endpoints and the client id; Auth0 carries only a domain and
 *       audience.</li>
 * </ul>
 */
public final class McpOAuthResourceAdapter {

    private static final Logger log = NodeLoggerFactory.getLogger(McpOAuthResourceAdapter.class);

    static final String AM_RESOURCE_TYPE = "oauth2-am-resource";
    static final String GENERIC_RESOURCE_TYPE = "oauth2";
    static final String AUTH0_RESOURCE_TYPE = "oauth2-auth0";

    /**
     * Auth-time fields the oauth2 policy carries. Their presence is how a plan
     * configuration is recognised as the resolved {@code oauth2} policy itself rather
     * than a reference to a resource by name.
     */
    private static final Set<String> POLICY_OPTION_FIELDS = Set.of(
        "extractPayload",
        "checkRequiredScopes",
        "modeStrict",
        "propagateAuthHeader"
    );

    private McpOAuthResourceAdapter() {}

    /**
     * Reads a declared resource as an identity provider, or empty when the resource is
     * not an OAuth one, is disabled, has no name or type, or its configuration cannot be
     * read. A resource that cannot be read is skipped with a warning.
     */
    public static Optional<McpIdentityProvider> toIdentityProvider(Resource resource, ObjectMapper objectMapper) {
        // A blank name is rejected as well as a null one, because plans look resources up by name.
        if (!resource.isEnabled() || resource.getName() == null || resource.getName().isBlank() || resource.getType() == null) {
            return Optional.empty();
        }
        return switch (resource.getType()) {
            // The Gravitee AM type never reads the configuration, so a malformed configuration
            // does not hide it.
            case AM_RESOURCE_TYPE -> Optional.of(new McpIdentityProvider.GraviteeAm(resource.getName()));
            case GENERIC_RESOURCE_TYPE -> readConfiguration(resource, objectMapper)
                .map(config -> new McpIdentityProvider.Generic(genericConfig(resource.getName(), config)));
            case AUTH0_RESOURCE_TYPE -> readConfiguration(resource, objectMapper)
                .map(config ->
                    new McpIdentityProvider.Auth0(
                        new McpOAuth2Auth0Config(resource.getName(), text(config, "domain"), text(config, "audience"))
                    )
                );
            default -> Optional.empty();
        };
    }

    /**
     * Translates a plan's {@code oauth2} security.
     *
     * <ul>
     *   <li>when the plan configuration is already the resolved {@code oauth2} policy
     *       configuration, it is carried through ({@link McpProxyPlanSecurity.OAuth2});</li>
     *   <li>when the plan names an {@code oauth2-*} resource by {@code oauthResource},
     *       the configuration is rebuilt from that resource;</li>
     *   <li>otherwise (no reference, or a Gravitee expression such as
     *       {@code "{#contextAttributes['oauth.provider']}"}) it is read as a Gravitee AM
     *       plan.</li>
     * </ul>
     *
     * <p>{@code resourcesByName} is every declared resource keyed by name; an
     * {@code oauthResource} the api does not declare degrades to a Gravitee AM plan
     * rather than failing.
     */
    public static McpProxyPlanSecurity toOAuth2Security(
        @Nullable String planConfigurationJson,
        Map<String, Resource> resourcesByName,
        ObjectMapper objectMapper
    ) {
        JsonNode planConfig = readJson(planConfigurationJson, objectMapper);

        // The policy check runs first, so a configuration carrying any policy option field is
        // taken as is, even when it also names an oauthResource.
        McpProxyPlanSecurity policyPlan = readPolicyPlan(planConfig, objectMapper);
        if (policyPlan != null) {
            return policyPlan;
        }

        // Scopes are read before the resource lookup but only the Gravitee AM results use them;
        // generic and Auth0 plans take their configuration from the resource alone.
        List<String> scopes = customScopes(planConfig);

        String resourceName = planConfig == null ? null : text(planConfig, "oauthResource");
        // Only the "{#" marker is checked, so any value containing it is read as an expression.
        if (resourceName == null || resourceName.isBlank() || resourceName.contains("{#")) {
            // No resource named outright (none given, or an expression resolved only at
            // run time): read as a Gravitee AM plan.
            return new McpProxyPlanSecurity.OAuth2Am(new McpOAuth2AmPlanConfig(scopes));
        }

        Resource resource = resourcesByName.get(resourceName);
        Optional<McpIdentityProvider> provider = resource == null
            ? Optional.empty()
            : toIdentityProvider(resource, objectMapper);
        // Empty covers both an undeclared name and a declared resource that toIdentityProvider
        // rejects (disabled, unknown type or unreadable configuration). Both keep the resource
        // name on the AM plan.
        if (provider.isEmpty()) {
            log.warn(
                "MCP plan references oauth2 resource '{}' which the api does not declare; reporting it as a Gravitee AM plan",
                resourceName
            );
            return new McpProxyPlanSecurity.OAuth2Am(new McpOAuth2AmPlanConfig(scopes), resourceName);
        }
        // There is no default branch, so this switch must cover every McpIdentityProvider subtype;
        // a new subtype fails compilation here until it is handled.
        return switch (provider.get()) {
            case McpIdentityProvider.GraviteeAm am -> new McpProxyPlanSecurity.OAuth2Am(
                new McpOAuth2AmPlanConfig(scopes),
                am.name()
            );
            case McpIdentityProvider.Generic generic -> new McpProxyPlanSecurity.OAuth2Generic(generic.configuration());
            case McpIdentityProvider.Auth0 auth0 -> new McpProxyPlanSecurity.OAuth2Auth0(auth0.configuration());
        };
    }

    /**
     * Returns the plan's {@code oauth2} policy configuration carried through, or null
     * when the configuration is not one or cannot be read.
     */
    private static @Nullable McpProxyPlanSecurity readPolicyPlan(@Nullable JsonNode planConfig, ObjectMapper objectMapper) {
        // Arrays and scalars never count as a policy plan, even when readJson parses them.
        if (planConfig == null || !planConfig.isObject() || !carriesPolicyOptions(planConfig)) {
            return null;
        }
        try {
            return new McpProxyPlanSecurity.OAuth2(objectMapper.treeToValue(planConfig, McpOAuthConfiguration.class));
        } catch (JsonProcessingException e) {
            log.warn(
                "Failed to read an oauth2 plan's policy options, rebuilding the plan from its resource instead: {}",
                e.getMessage()
            );
            return null;
        }
    }

    /**
     * One matching field is enough: {"oauthResource":"am","modeStrict":true} is read as a policy
     * plan.
     */
    private static boolean carriesPolicyOptions(JsonNode planConfig) {
        var fields = planConfig.fieldNames();
        while (fields.hasNext()) {
            if (POLICY_OPTION_FIELDS.contains(fields.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The non-blank client secret a declared, enabled generic resource carries. Other
     * resource types yield empty.
     */
    public static Optional<String> clientSecretOf(Resource resource, ObjectMapper objectMapper) {
        if (resource.isEnabled() && GENERIC_RESOURCE_TYPE.equals(resource.getType())) {
            // text returns null for a missing or JSON-null clientSecret, which map turns into
            // empty, so the filter only sees non-null strings.
            return readConfiguration(resource, objectMapper).map(config -> text(config, "clientSecret")).filter(s -> !s.isBlank());
        }
        return Optional.empty();
    }

    private static McpOAuth2GenericPlanConfig genericConfig(String name, JsonNode config) {
        // The scopes list is always empty here, and the client secret is never placed in this
        // configuration; clientSecretOf reads it on its own.
        return new McpOAuth2GenericPlanConfig(
            name,
            text(config, "authorizationServerUrl"),
            text(config, "introspectionEndpoint"),
            introspectionMethod(text(config, "introspectionEndpointMethod")),
            text(config, "clientId"),
            null,
            text(config, "userInfoEndpoint"),
            List.of()
        );
    }

    private static McpOAuth2GenericPlanConfig.IntrospectionMethod introspectionMethod(@Nullable String value) {
        if (value == null) {
            return McpOAuth2GenericPlanConfig.IntrospectionMethod.POST;
        }
        try {
            // Trimmed and upper-cased with the root locale, so " post " reads as POST whatever the
            // default locale is.
            return McpOAuth2GenericPlanConfig.IntrospectionMethod.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warn("Unknown introspection method '{}' on an oauth2 resource; reading it as POST", value);
            return McpOAuth2GenericPlanConfig.IntrospectionMethod.POST;
        }
    }

    /**
     * {@code requiredScopes} minus the standard MCP scopes.
     */
    private static List<String> customScopes(@Nullable JsonNode planConfig) {
        // A missing field yields a missing node rather than null, so it fails isArray and gives an
        // empty list.
        if (planConfig == null || !planConfig.path("requiredScopes").isArray()) {
            return List.of();
        }
        var customScopes = new ArrayList<String>();
        for (JsonNode scope : planConfig.path("requiredScopes")) {
            // Entries that are not strings are kept by their text form, e.g. 5 becomes "5".
            String value = scope.asText();
            if (!ApimMcpProxyWriter.MCP_STANDARD_SCOPES.contains(value)) {
                customScopes.add(value);
            }
        }
        // Order and duplicates of the remaining scopes are kept; the result cannot be modified.
        return List.copyOf(customScopes);
    }

    private static Optional<JsonNode> readConfiguration(Resource resource, ObjectMapper objectMapper) {
        JsonNode node = readJson(resource.getConfiguration(), objectMapper);
        if (node == null || !node.isObject()) {
            log.warn("Skipping oauth2 resource '{}': its configuration is not a readable object", resource.getName());
            return Optional.empty();
        }
        return Optional.of(node);
    }

    /**
     * Null or blank input gives null without a warning; only text that fails to parse is logged.
     */
    private static @Nullable JsonNode readJson(@Nullable String json, ObjectMapper objectMapper) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readTree(json);
        } catch (JsonProcessingException e) {
            log.warn("Failed to parse an oauth2 configuration: {}", e.getMessage());
            return null;
        }
    }

    private static @Nullable String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // An explicit JSON null counts as absent. Other non-text values give their text form, e.g.
        // 443 becomes "443".
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }
}
