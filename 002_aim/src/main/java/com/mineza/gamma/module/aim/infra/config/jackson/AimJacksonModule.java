package com.mineza.gamma.module.aim.infra.config.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.a2a.model.A2aApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aJwtConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuthConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.ApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.JwtConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.LlmStatus;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.model.OAuthConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpJwtConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuthConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;

/**
 * Jackson module for AIM serialization configuration.
 * Registers mixins for the security configuration classes, the plan security hierarchies
 * and the value-based enums and wrappers.
 */
public final class AimJacksonModule extends SimpleModule {

    public AimJacksonModule() {
        super("AimJacksonModule");
        // Mixins add annotations to the target classes without changing them. A later
        // setMixInAnnotation call for the same target replaces the earlier one.
        setMixInAnnotation(ApiKeyConfiguration.class, ApiKeyConfigurationMixin.class);
        setMixInAnnotation(JwtConfiguration.class, JwtConfigurationMixin.class);
        setMixInAnnotation(OAuthConfiguration.class, OAuthConfigurationMixin.class);

        // MCP module configuration classes.
        setMixInAnnotation(McpApiKeyConfiguration.class, McpApiKeyConfigurationMixin.class);
        setMixInAnnotation(McpJwtConfiguration.class, McpJwtConfigurationMixin.class);
        // The nested ProtectedResourceMetadata gets the same NON_NULL policy as McpJwtConfiguration.
        setMixInAnnotation(
                McpJwtConfiguration.ProtectedResourceMetadata.class, McpJwtConfigurationMixin.class);
        setMixInAnnotation(McpOAuthConfiguration.class, McpOAuthConfigurationMixin.class);

        // A2A module configuration classes.
        setMixInAnnotation(A2aApiKeyConfiguration.class, A2aApiKeyConfigurationMixin.class);
        // The A2A mixins add only NON_NULL, with no @JsonIgnore entries.
        setMixInAnnotation(A2aJwtConfiguration.class, A2aJwtConfigurationMixin.class);
        setMixInAnnotation(A2aOAuthConfiguration.class, A2aOAuthConfigurationMixin.class);

        // LLM Proxy plan security — polymorphism on the "type" discriminator.
        setMixInAnnotation(LlmProxyPlanSecurity.class, LlmProxyPlanSecurityMixin.class);

        // MCP Proxy plan security — polymorphism on the "type" discriminator.
        setMixInAnnotation(McpProxyPlanSecurity.class, McpProxyPlanSecurityMixin.class);

        // Without @JsonValue + @JsonCreator, Jackson serializes Java enums by `name()`;
        // these mixins use the enums' own values instead.
        setMixInAnnotation(LlmType.class, LlmTypeMixin.class);
        // Each enum must expose getValue() and a static fromValue(String) for its mixin to apply.
        setMixInAnnotation(LlmStatus.class, LlmStatusMixin.class);
        setMixInAnnotation(LlmRequestFormat.class, LlmRequestFormatMixin.class);

        // MCP protocol version wrapper, serialized as a plain JSON string.
        setMixInAnnotation(McpProtocolVersion.class, McpProtocolVersionMixin.class);
    }

    /**
     * Factory method for creating the module.
     */
    public static AimJacksonModule module() {
        // Returns a new instance on every call.
        return new AimJacksonModule();
    }

    /**
     * Mixin to apply @JsonInclude(NON_NULL) on ApiKeyConfiguration.
     * The isApiKeyHeaderPresentWhenCustomEnabled() method is also ignored.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class ApiKeyConfigurationMixin {

        @JsonIgnore
        abstract boolean isApiKeyHeaderPresentWhenCustomEnabled();
    }

    /**
     * Mixin to apply @JsonInclude(NON_NULL) on JwtConfiguration so null fields are omitted
     * rather than emitted as an explicit `null`. The isResolverParameterPresentWhenRequired()
     * method is also ignored.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class JwtConfigurationMixin {

        /**
         * Without this, the predicate would be written as a "resolverParameterPresentWhenRequired"
         * property. The name must match the target method exactly.
         */
        @JsonIgnore
        abstract boolean isResolverParameterPresentWhenRequired();
    }

    /**
     * Mixin to apply @JsonInclude(NON_NULL) on OAuthConfiguration.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class OAuthConfigurationMixin {
    }

    /**
     * Mixin for MCP module's ApiKey configuration. Same shape as
     * {@link ApiKeyConfigurationMixin}.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class McpApiKeyConfigurationMixin {
        /**
         * Same signature rule as in ApiKeyConfigurationMixin; keeps
         * "apiKeyHeaderPresentWhenCustomEnabled" out of the output.
         */
        @JsonIgnore
        abstract boolean isApiKeyHeaderPresentWhenCustomEnabled();
    }

    /**
     * Mixin for MCP module's JWT configuration; NON_NULL strips absent fields.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class McpJwtConfigurationMixin {
    }

    /**
     * Mixin for MCP module's OAuth configuration.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class McpOAuthConfigurationMixin {
    }

    /** A2A {@link A2aApiKeyConfiguration} serialisation policy. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class A2aApiKeyConfigurationMixin {
    }

    /** A2A {@link A2aJwtConfiguration} serialisation policy. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class A2aJwtConfigurationMixin {
    }

    /** A2A {@link A2aOAuthConfiguration} serialisation policy. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    abstract static class A2aOAuthConfigurationMixin {
    }

    /**
     * Maps {@link LlmProxyPlanSecurity} subtypes to the "type" discriminator values
     * "KEY_LESS" / "MTLS" / "API_KEY" / "JWT" / "OAUTH2".
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "type")
    @JsonSubTypes({
        // These names are the values written to and read from "type", so renaming one stops
        // existing JSON from reading back. For example, {"type":"JWT", ...} becomes
        // LlmProxyPlanSecurity.Jwt. An unlisted "type" value fails deserialization.
        @JsonSubTypes.Type(value = LlmProxyPlanSecurity.KeyLess.class, name = "KEY_LESS"),
        @JsonSubTypes.Type(value = LlmProxyPlanSecurity.Mtls.class, name = "MTLS"),
        @JsonSubTypes.Type(value = LlmProxyPlanSecurity.ApiKey.class, name = "API_KEY"),
        @JsonSubTypes.Type(value = LlmProxyPlanSecurity.Jwt.class, name = "JWT"),
        @JsonSubTypes.Type(value = LlmProxyPlanSecurity.OAuth2.class, name = "OAUTH2")
    })
    abstract static class LlmProxyPlanSecurityMixin {
    }

    /**
     * Maps {@link McpProxyPlanSecurity} to the {@code "type"} discriminator. Only the
     * {@code ApiKey} variant is registered, so payloads with any other type value fail
     * at the Jackson layer.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "type")
    @JsonSubTypes(@JsonSubTypes.Type(value = McpProxyPlanSecurity.ApiKey.class, name = "API_KEY"))
    abstract static class McpProxyPlanSecurityMixin {
    }

    /**
     * Serializes the enum by its value rather than its `name()` and reads it back through
     * {@code fromValue}.
     */
    abstract static class LlmTypeMixin {
        /**
         * Writes the enum as its getValue() string instead of name(). This accessor name must
         * match the enum's.
         */
        @JsonValue
        abstract String getValue();

        /**
         * Reading delegates to LlmType.fromValue, so its handling of unknown or null strings
         * decides what happens to bad input.
         */
        @JsonCreator
        public static LlmType fromValue(String value) {
            return LlmType.fromValue(value);
        }
    }

    /** See {@link LlmTypeMixin}. */
    abstract static class LlmStatusMixin {
        /**
         * Same value-based mapping as LlmTypeMixin.
         */
        @JsonValue
        abstract String getValue();

        @JsonCreator
        public static LlmStatus fromValue(String value) {
            // Unknown input is handled however LlmStatus.fromValue handles it.
            return LlmStatus.fromValue(value);
        }
    }

    /** See {@link LlmTypeMixin}. */
    abstract static class LlmRequestFormatMixin {
        @JsonValue
        abstract String getValue();

        @JsonCreator
        public static LlmRequestFormat fromValue(String value) {
            // Unknown input is handled however LlmRequestFormat.fromValue handles it.
            return LlmRequestFormat.fromValue(value);
        }
    }

    /**
     * Serializes the protocol version as its string value and reads it back through {@code of}.
     */
    abstract static class McpProtocolVersionMixin {
        /**
         * The accessor is value(), not getValue(), so the mixin method follows that name.
         */
        @JsonValue
        abstract String value();

        @JsonCreator
        public static McpProtocolVersion of(String value) {
            // Deserialization accepts whatever McpProtocolVersion.of accepts and fails where it
            // fails.
            return McpProtocolVersion.of(value);
        }
    }
}
