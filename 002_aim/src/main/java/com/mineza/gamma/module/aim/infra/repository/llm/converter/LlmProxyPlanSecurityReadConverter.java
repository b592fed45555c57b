/*
 * Rebuilds an LLM proxy plan security object from its stored BSON document, reversing the layout
 * the write converter produces. The "type" string selects one of five variants by enum name. The
 * three variants with settings read them from the nested "configuration" document through one
 * helper each, while key-less and mTLS ignore it.
 */
package com.mineza.gamma.module.aim.infra.repository.llm.converter;

import com.mineza.gamma.module.aim.core.llm.model.ApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.JwtConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.OAuthConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.PlanSecurityType;

import java.util.List;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

@ReadingConverter
public class LlmProxyPlanSecurityReadConverter implements Converter<Document, LlmProxyPlanSecurity> {

    @Override
    public LlmProxyPlanSecurity convert(Document source) {
        // valueOf needs the exact constant name, so an unknown name throws
        // IllegalArgumentException and a missing "type" (null) throws NullPointerException.
        PlanSecurityType type = PlanSecurityType.valueOf(source.getString("type"));
        // Null for key-less and mTLS documents, which are stored without configuration; only the
        // other three branches read it.
        Document configuration = source.get("configuration", Document.class);

        // A switch expression over an enum without default must name every constant, so a new
        // PlanSecurityType constant stops compilation until it gets a branch.
        return switch (type) {
            case KEY_LESS -> new LlmProxyPlanSecurity.KeyLess();
            case MTLS -> new LlmProxyPlanSecurity.Mtls();
            case API_KEY -> new LlmProxyPlanSecurity.ApiKey(toApiKeyConfiguration(configuration));
            case JWT -> new LlmProxyPlanSecurity.Jwt(toJwtConfiguration(configuration));
            case OAUTH2 -> new LlmProxyPlanSecurity.OAuth2(toOAuthConfiguration(configuration));
        };
    }

    /**
     * Absent flags read as false and an absent "apiKeyHeader" as null; "source" must hold an
     * ApiKeySource constant name.
     */
    private static ApiKeyConfiguration toApiKeyConfiguration(Document configuration) {
        return new ApiKeyConfiguration(
                ApiKeyConfiguration.ApiKeySource.valueOf(configuration.getString("source")),
                configuration.getBoolean("enableCustomApiKeyHeader", false),
                configuration.getString("apiKeyHeader"),
                configuration.getBoolean("propagateApiKey", false));
    }

    private static JwtConfiguration toJwtConfiguration(Document configuration) {
        return new JwtConfiguration(
                JwtConfiguration.Signature.valueOf(configuration.getString("signature")),
                JwtConfiguration.PublicKeyResolver.valueOf(configuration.getString("publicKeyResolver")),
                configuration.getString("resolverParameter"));
    }

    /**
     * Both flags default to false when absent, and requiredScopes is null when the key is missing.
     */
    private static OAuthConfiguration toOAuthConfiguration(Document configuration) {
        return new OAuthConfiguration(
                OAuthConfiguration.OAuthResource.valueOf(configuration.getString("oauthResource")),
                configuration.getBoolean("extractPayload", false),
                configuration.getBoolean("checkRequiredScopes", false),
                configuration.get("requiredScopes", List.class));
    }
}
