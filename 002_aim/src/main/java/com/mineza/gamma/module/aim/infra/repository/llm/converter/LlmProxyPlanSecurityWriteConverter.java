package com.mineza.gamma.module.aim.infra.repository.llm.converter;

import com.mineza.gamma.module.aim.core.llm.model.ApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.JwtConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.OAuthConfiguration;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

@WritingConverter
public class LlmProxyPlanSecurityWriteConverter implements Converter<LlmProxyPlanSecurity, Document> {

    @Override
    public Document convert(LlmProxyPlanSecurity source) {
        Document doc = new Document("type", source.type().name());

        // With no default, this pattern switch compiles only while these five cases cover every
        // subtype. Key-less and mTLS store the type alone, which reads back correctly because the
        // reader never touches configuration for them.
        return switch (source) {
            case LlmProxyPlanSecurity.KeyLess kl -> doc;
            case LlmProxyPlanSecurity.Mtls mtls -> doc;
            case LlmProxyPlanSecurity.ApiKey apiKey -> doc.append("configuration", toDocument(apiKey.configuration()));
            case LlmProxyPlanSecurity.Jwt jwt -> doc.append("configuration", toDocument(jwt.configuration()));
            case LlmProxyPlanSecurity.OAuth2 oauth2 -> doc.append("configuration", toDocument(oauth2.configuration()));
        };
    }

    /**
     * Enum fields are stored by name() so the reader's valueOf can restore them, which means
     * renaming a constant makes already stored documents unreadable.
     */
    private static Document toDocument(ApiKeyConfiguration configuration) {
        return new Document()
                .append("source", configuration.source().name())
                .append("enableCustomApiKeyHeader", configuration.enableCustomApiKeyHeader())
                .append("apiKeyHeader", configuration.apiKeyHeader())
                .append("propagateApiKey", configuration.propagateApiKey());
    }

    private static Document toDocument(JwtConfiguration configuration) {
        return new Document()
                .append("signature", configuration.signature().name())
                .append("publicKeyResolver", configuration.publicKeyResolver().name())
                .append("resolverParameter", configuration.resolverParameter());
    }

    private static Document toDocument(OAuthConfiguration configuration) {
        return new Document()
                .append("oauthResource", configuration.oauthResource().name())
                .append("extractPayload", configuration.extractPayload())
                .append("checkRequiredScopes", configuration.checkRequiredScopes())
                .append("requiredScopes", configuration.requiredScopes());
    }
}
