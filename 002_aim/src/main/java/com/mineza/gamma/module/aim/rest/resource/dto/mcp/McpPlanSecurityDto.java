package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpJwtConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2AmPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuthConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

/**
 * HTTP discriminated-union DTO for MCP plan security configuration.
 *
 * <p>
 * The {@code type} field in JSON selects the variant; variants with settings carry a typed
 * {@code configuration} object.
 * </p>
 *
 * <pre>
 * {
 *   "type": "API_KEY",
 *   "configuration": { ... }
 * }
 * </pre>
 *
 * <p>
 * Use {@link #toCore()} to convert to the core domain type after validation.
 * </p>
 *
 * <p>
 * The variants correspond one-to-one with the sealed subtypes of
 * {@link com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity}.
 * </p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = McpPlanSecurityDto.ApiKey.class, name = "API_KEY"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.OAuth2Am.class, name = "OAUTH2_AM"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.OAuth2Generic.class, name = "OAUTH2_GENERIC"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.OAuth2Auth0.class, name = "OAUTH2_AUTH0"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.OAuth2.class, name = "OAUTH2"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.Keyless.class, name = "KEYLESS"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.Jwt.class, name = "JWT"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.Mtls.class, name = "MTLS"),
        @JsonSubTypes.Type(value = McpPlanSecurityDto.Unsupported.class, name = "UNSUPPORTED") })
public sealed interface McpPlanSecurityDto permits McpPlanSecurityDto.ApiKey, McpPlanSecurityDto.OAuth2Am,
        McpPlanSecurityDto.OAuth2Generic, McpPlanSecurityDto.OAuth2Auth0, McpPlanSecurityDto.Jwt,
        McpPlanSecurityDto.Mtls, McpPlanSecurityDto.Unsupported, McpPlanSecurityDto.OAuth2, McpPlanSecurityDto.Keyless {

  /**
   * Converts this DTO to the corresponding core domain type.
   */
  McpProxyPlanSecurity toCore();

  /**
   * Creates the appropriate DTO variant from a core domain type.
   *
   * @param security the core domain plan security value (must not be null)
   * @return the matching DTO variant
   */
  static McpPlanSecurityDto fromCore(McpProxyPlanSecurity security) {
    // The switch has no case null, so a null security throws NullPointerException. It must stay
    // exhaustive over the sealed core type, so a new core variant needs a case here.
    return switch (security) {
      case McpProxyPlanSecurity.ApiKey apiKey -> new ApiKey(apiKey.configuration());
      case McpProxyPlanSecurity.OAuth2Am oauth2Am -> new OAuth2Am(oauth2Am.configuration());
      // Copy the configuration without the client secret so it is not returned.
      case McpProxyPlanSecurity.OAuth2Generic oauth2Generic -> {
        // Fields are copied by position. If McpOAuth2GenericPlanConfig gains or reorders
        // components, this call must follow, keeping null in the client-secret slot.
        McpOAuth2GenericPlanConfig c = oauth2Generic.configuration();
        yield new OAuth2Generic(new McpOAuth2GenericPlanConfig(c.name(), c.issuerUrl(),
            c.introspectionEndpoint(), c.introspectionEndpointMethod(), c.clientId(),
            null, c.userInfoEndpoint(), c.scopes()));
      }
      case McpProxyPlanSecurity.OAuth2Auth0 oauth2Auth0 -> new OAuth2Auth0(oauth2Auth0.configuration());
      case McpProxyPlanSecurity.OAuth2 oauth2 -> new OAuth2(oauth2.configuration());
      case McpProxyPlanSecurity.Keyless ignored -> new Keyless();
      // JWT configurations pass through redaction so that a resolver value which may be a secret
      // is not returned.
      case McpProxyPlanSecurity.Jwt jwt -> new Jwt(redactSharedSecret(jwt.configuration()));
      case McpProxyPlanSecurity.Mtls ignored -> new Mtls();
      // Only the label survives the conversion; Unsupported carries nothing else.
      case McpProxyPlanSecurity.Unsupported unsupported -> new Unsupported(unsupported.policyLabel());
    };
  }

  /**
   * Clears {@code resolverParameter} unless it holds public material: a key for {@code RSA_*} signatures
   * with {@code GIVEN_KEY}, or the value used with {@code JWKS_URL}.
   */
  private static McpJwtConfiguration redactSharedSecret(McpJwtConfiguration configuration) {
    // With no resolver parameter there is nothing to clear, so the configuration is returned
    // unchanged.
    if (configuration.resolverParameter() == null) {
      return configuration;
    }
    // Public material is kept. Anything else has its resolverParameter replaced by null.
    return isPublicResolverParameter(configuration)
        ? configuration
        : configuration.withResolverParameter(null);
  }

  /** True when the resolver settings imply resolverParameter carries public material, false when it may hold a secret. */
  private static boolean isPublicResolverParameter(McpJwtConfiguration configuration) {
    // GIVEN_KEY with an RSA_ signature keeps the parameter. GIVEN_KEY with any other signature, or
    // a null signature, clears it. JWKS_URL always keeps it.
    return switch (configuration.publicKeyResolver()) {
      case JWKS_URL -> true;
      case GIVEN_KEY ->
        configuration.signature() != null && configuration.signature().name().startsWith("RSA_");
      // A null resolver is handled here instead of throwing, and any resolver not listed counts as
      // possibly secret.
      case null, default -> false;
    };
  }

  // ---- Variant DTOs ----

  /** API key plan variant. */
  record ApiKey(@NotNull @Valid McpApiKeyConfiguration configuration) implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      return new McpProxyPlanSecurity.ApiKey(configuration);
    }
  }

  // OAUTH2_AM plan variant. toCore does not forward the configuration unchanged; it keeps only the
  // scopes.
  record OAuth2Am(@NotNull @Valid McpOAuth2AmPlanConfig configuration) implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      // Only the scopes are forwarded; null scopes become an empty list.
      McpOAuth2AmPlanConfig safeConfig = new McpOAuth2AmPlanConfig(
          configuration.scopes() != null ? configuration.scopes() : List.of());
      return new McpProxyPlanSecurity.OAuth2Am(safeConfig);
    }
  }

  /** Generic OAuth2 plan variant. */
  record OAuth2Generic(@NotNull @Valid McpOAuth2GenericPlanConfig configuration) implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      return new McpProxyPlanSecurity.OAuth2Generic(configuration);
    }
  }

  /** Auth0 OAuth2 plan variant. */
  record OAuth2Auth0(@NotNull @Valid McpOAuth2Auth0Config configuration) implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      return new McpProxyPlanSecurity.OAuth2Auth0(configuration);
    }
  }

  /** OAuth2 plan variant, type {@code "OAUTH2"}. */
  record OAuth2(@NotNull @Valid McpOAuthConfiguration configuration) implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      return new McpProxyPlanSecurity.OAuth2(configuration);
    }
  }

  /** Keyless plan marker — no configuration payload. */
  record Keyless() implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      return new McpProxyPlanSecurity.Keyless();
    }
  }

  /** JWT plan security. Round-trips via the core {@link McpJwtConfiguration}. */
  record Jwt(@NotNull @Valid McpJwtConfiguration configuration) implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      // The configuration is forwarded as received, including resolverParameter. Redaction applies
      // only in fromCore.
      return new McpProxyPlanSecurity.Jwt(configuration);
    }
  }

  /**
   * mTLS plan variant. Carries no fields ({@code {"type":"MTLS"}}).
   */
  record Mtls() implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      return new McpProxyPlanSecurity.Mtls();
    }
  }

  /** Unknown or unsupported policy variant. */
  record Unsupported(String policyLabel) implements McpPlanSecurityDto {
    @Override
    public McpProxyPlanSecurity toCore() {
      return new McpProxyPlanSecurity.Unsupported(policyLabel);
    }
  }
}
