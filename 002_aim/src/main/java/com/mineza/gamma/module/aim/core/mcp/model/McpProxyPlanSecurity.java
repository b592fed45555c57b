/*
 * Models the security a proxy plan can carry as a closed set of records, each reporting its own
 * McpPlanSecurityType through type(), so callers can switch exhaustively on the sealed interface
 * or read the tag. Six variants hold a configuration component marked @NotNull and @Valid, so Bean
 * Validation rejects a missing one and cascades into it. Mtls and Keyless hold nothing, and
 * Unsupported holds only a policy label.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

public sealed interface McpProxyPlanSecurity {

  McpPlanSecurityType type();

  record ApiKey(@NotNull @Valid McpApiKeyConfiguration configuration) implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.API_KEY;
    }
  }

  record OAuth2Am(@NotNull @Valid McpOAuth2AmPlanConfig configuration, String resourceName)
      implements McpProxyPlanSecurity {
    /**
     * A null, empty or whitespace-only resourceName becomes "gravitee-am", so resourceName() is
     * never null or blank. For example, new OAuth2Am(config, "  ") ends with resourceName
     * "gravitee-am".
     */
    public OAuth2Am {
      if (resourceName == null || resourceName.isBlank()) {
        resourceName = "gravitee-am";
      }
    }

    /**
     * Shorthand for callers with no resource name. It goes through the canonical constructor and
     * gets the same default.
     */
    public OAuth2Am(McpOAuth2AmPlanConfig configuration) {
      this(configuration, "gravitee-am");
    }

    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.OAUTH2_AM;
    }
  }

  record OAuth2Generic(@NotNull @Valid McpOAuth2GenericPlanConfig configuration) implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.OAUTH2_GENERIC;
    }
  }

  record OAuth2Auth0(@NotNull @Valid McpOAuth2Auth0Config configuration) implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.OAUTH2_AUTH0;
    }
  }

  record Jwt(@NotNull(message = "JWT plan configuration is required.") @Valid McpJwtConfiguration configuration)
      implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.JWT;
    }
  }

  record Mtls() implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.MTLS;
    }
  }

  /**
   * Carries only a policy label and no configuration, so validation has nothing to cascade into.
   */
  record Unsupported(String policyLabel) implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.UNSUPPORTED;
    }
  }

  record OAuth2(@NotNull(message = "OAUTH2 plan configuration is required.") @Valid McpOAuthConfiguration configuration)
      implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.OAUTH2;
    }
  }

  record Keyless() implements McpProxyPlanSecurity {
    @Override
    public McpPlanSecurityType type() {
      return McpPlanSecurityType.KEYLESS;
    }
  }
}
