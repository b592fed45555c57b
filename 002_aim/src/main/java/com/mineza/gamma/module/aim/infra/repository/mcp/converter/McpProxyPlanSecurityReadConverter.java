/*
 * Rebuilds an MCP proxy plan security object from its stored BSON document. The "type" string
 * picks the variant by enum name. For API key and the three OAuth2 variants, a helper reads the
 * nested "configuration" document, while keyless ignores it. Any other type throws. Missing
 * optional values fall back to defaults: scopes become an empty list and the introspection method
 * becomes GET.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp.converter;

import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2AmPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpPlanSecurityType;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;

import java.util.List;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

@ReadingConverter
public class McpProxyPlanSecurityReadConverter implements Converter<Document, McpProxyPlanSecurity> {

    @Override
    public McpProxyPlanSecurity convert(Document source) {
        McpPlanSecurityType type = McpPlanSecurityType.valueOf(source.getString("type"));
        // Null when the field is absent; only the OAuth2 AM helper checks for that, and the other
        // helpers expect the subdocument to be present.
        Document configuration = source.get("configuration", Document.class);

        return switch (type) {
            case API_KEY -> new McpProxyPlanSecurity.ApiKey(toApiKeyConfiguration(configuration));
            case OAUTH2_AM -> new McpProxyPlanSecurity.OAuth2Am(toOAuth2AmConfiguration(configuration));
            case OAUTH2_GENERIC -> new McpProxyPlanSecurity.OAuth2Generic(toOAuth2GenericConfiguration(configuration));
            case OAUTH2_AUTH0 -> new McpProxyPlanSecurity.OAuth2Auth0(toAuth0Configuration(configuration));
            case KEYLESS -> new McpProxyPlanSecurity.Keyless();
            // Any constant not listed above fails here instead of producing an object.
            default -> throw new IllegalArgumentException("Plan security [" + type + "] is not stored in a document");
        };
    }

    private static McpApiKeyConfiguration toApiKeyConfiguration(Document configuration) {
        return new McpApiKeyConfiguration(
                McpApiKeyConfiguration.ApiKeySource.valueOf(configuration.getString("source")),
                configuration.getBoolean("enableCustomApiKeyHeader", false),
                configuration.getString("apiKeyHeader"),
                configuration.getBoolean("propagateApiKey", false));
    }

    private static McpOAuth2AmPlanConfig toOAuth2AmConfiguration(Document configuration) {
        // Gives an empty list when either the configuration or its "scopes" key is missing, so a
        // document stored with scopes ["read"] yields ["read"] and one without yields [].
        List<String> scopes = configuration != null ? configuration.getList("scopes", String.class, List.of()) : List.of();
        return new McpOAuth2AmPlanConfig(scopes);
    }

    private static McpOAuth2Auth0Config toAuth0Configuration(Document configuration) {
        return new McpOAuth2Auth0Config(
                configuration.getString("name"),
                configuration.getString("domain"),
                configuration.getString("audience"));
    }

    private static McpOAuth2GenericPlanConfig toOAuth2GenericConfiguration(Document configuration) {
        // A document without this key gets GET, rather than letting valueOf throw on null.
        String methodStr = configuration.getString("introspectionEndpointMethod");
        McpOAuth2GenericPlanConfig.IntrospectionMethod method = methodStr != null
                ? McpOAuth2GenericPlanConfig.IntrospectionMethod.valueOf(methodStr)
                : McpOAuth2GenericPlanConfig.IntrospectionMethod.GET;

        List<String> scopes = configuration.getList("scopes", String.class, List.of());

        // The writer omits clientId, clientSecret and userInfoEndpoint when they are null, and
        // getString returns null for an absent key, so these three read back as null.
        return new McpOAuth2GenericPlanConfig(
                configuration.getString("name"),
                configuration.getString("issuerUrl"),
                configuration.getString("introspectionEndpoint"),
                method,
                configuration.getString("clientId"),
                configuration.getString("clientSecret"),
                configuration.getString("userInfoEndpoint"),
                scopes);
    }
}
