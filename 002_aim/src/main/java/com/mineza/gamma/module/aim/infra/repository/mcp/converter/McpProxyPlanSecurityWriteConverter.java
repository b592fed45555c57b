package com.mineza.gamma.module.aim.infra.repository.mcp.converter;

import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2AmPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

@WritingConverter
public class McpProxyPlanSecurityWriteConverter implements Converter<McpProxyPlanSecurity, Document> {

    /**
     * The securities without a case here (JWT, OAuth2, mTLS, unsupported) are not stored in a
     * document.
     */
    @Override
    public Document convert(McpProxyPlanSecurity source) {
        Document doc = new Document("type", source.type().name());

        return switch (source) {
            case McpProxyPlanSecurity.ApiKey apiKey -> doc.append("configuration", toDocument(apiKey.configuration()));
            case McpProxyPlanSecurity.OAuth2Am oauth2Am ->
                doc.append("configuration", toDocument(oauth2Am.configuration()));
            case McpProxyPlanSecurity.OAuth2Generic oauth2Generic ->
                doc.append("configuration", toDocument(oauth2Generic.configuration()));
            case McpProxyPlanSecurity.OAuth2Auth0 oauth2Auth0 ->
                doc.append("configuration", toDocument(oauth2Auth0.configuration()));
            // Keyless stores an empty configuration rather than none; the reader never looks at
            // it, so the object reads back the same either way.
            case McpProxyPlanSecurity.Keyless ignored -> doc.append("configuration", new Document());
            // Any variant not matched above is rejected here instead of being saved with only its
            // type.
            default -> throw new IllegalArgumentException("Plan security [" + source.type() + "] is not stored in a document");
        };
    }

    /**
     * Keys match the MCP reader's API key helper, which defaults absent booleans to false.
     */
    private static Document toDocument(McpApiKeyConfiguration configuration) {
        return new Document()
                .append("source", configuration.source().name())
                .append("enableCustomApiKeyHeader", configuration.enableCustomApiKeyHeader())
                .append("apiKeyHeader", configuration.apiKeyHeader())
                .append("propagateApiKey", configuration.propagateApiKey());
    }

    private static Document toDocument(McpOAuth2AmPlanConfig configuration) {
        // Scopes are stored as given; the reader turns a missing list into an empty one.
        return new Document("scopes", configuration.scopes());
    }

    private static Document toDocument(McpOAuth2Auth0Config configuration) {
        return new Document()
                .append("name", configuration.name())
                .append("domain", configuration.domain())
                .append("audience", configuration.audience());
    }

    private static Document toDocument(McpOAuth2GenericPlanConfig configuration) {
        Document doc = new Document()
                .append("name", configuration.name())
                .append("issuerUrl", configuration.issuerUrl())
                .append("introspectionEndpoint", configuration.introspectionEndpoint())
                .append("introspectionEndpointMethod", configuration.introspectionEndpointMethod().name())
                .append("scopes", configuration.scopes());

        // The client credentials and the user-info endpoint are left out when null instead of
        // being stored as null values; reading an absent key gives null again, so the object
        // round-trips unchanged.
        if (configuration.clientId() != null) {
            doc.append("clientId", configuration.clientId());
        }
        if (configuration.clientSecret() != null) {
            doc.append("clientSecret", configuration.clientSecret());
        }
        if (configuration.userInfoEndpoint() != null) {
            doc.append("userInfoEndpoint", configuration.userInfoEndpoint());
        }

        return doc;
    }
}
