package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.OnPlanCreate;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpApiKeyConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpJwtConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.groups.Default;

import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Rejects the plans of an MCP proxy creation request whose security configuration is invalid.
 */
public final class McpPlanSecurityValidator {

  /**
   * Built once and shared by every call; Jakarta Validator instances are thread-safe.
   */
  private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

  private McpPlanSecurityValidator() {}

  /**
   * Refuses a creation request that carries no plan.
   *
   * @param plans the plans submitted with the creation request
   */
  public static void requireAtLeastOnePlan(@Nullable List<? extends CreateMcpProxyPlanCommand> plans) {
    if (plans == null || plans.isEmpty()) {
      throw new InvalidMcpProxyRequestException("At least one plan is required.");
    }
  }

  /**
   * Validates every supplied plan, stopping at the first invalid one.
   *
   * @param plans the plans submitted with the creation request
   */
  public static void validatePlans(List<? extends CreateMcpProxyPlanCommand> plans) {
    // A null list fails here; requireAtLeastOnePlan is what turns null or empty into a request
    // error.
    for (CreateMcpProxyPlanCommand plan : plans) {
      validatePlan(plan);
    }
  }

  /**
   * Validates the security configuration of an API_KEY, JWT or OAUTH2 plan and refuses a plan with
   * an unsupported security. Other securities are accepted as they are.
   *
   * @param plan the plan submitted with the creation request
   */
  public static void validatePlan(CreateMcpProxyPlanCommand plan) {
    // The pattern switch must be exhaustive, so a new security variant fails compilation until it
    // is listed here.
    switch (plan.security()) {
      case McpProxyPlanSecurity.ApiKey apiKey -> validateApiKey(apiKey.configuration());
      case McpProxyPlanSecurity.Jwt jwt -> validateJwt(jwt.configuration());
      case McpProxyPlanSecurity.OAuth2 oauth2 -> validateOAuth2(oauth2);
      case McpProxyPlanSecurity.OAuth2Am oauth2Am -> {}
      case McpProxyPlanSecurity.OAuth2Auth0 oauth2Auth0 -> {}
      case McpProxyPlanSecurity.OAuth2Generic oauth2Generic -> {}
      case McpProxyPlanSecurity.Keyless keyless -> {}
      case McpProxyPlanSecurity.Mtls mtls -> {}
      case McpProxyPlanSecurity.Unsupported unsupported ->
        throw new InvalidMcpProxyRequestException(
          "A plan secured by '" + unsupported.policyLabel() + "' cannot be created here."
        );
    }
  }

  private static void validateJwt(@Nullable McpJwtConfiguration configuration) {
    if (configuration == null) {
      throw new InvalidMcpProxyRequestException("JWT plan configuration is required.");
    }
    // Default and OnPlanCreate are validated together, so constraints tagged only for plan
    // creation also apply.
    var violations = VALIDATOR.validate(configuration, Default.class, OnPlanCreate.class);
    if (!violations.isEmpty()) {
      throw new InvalidMcpProxyRequestException(
        violations
          .stream()
          .map(ConstraintViolation::getMessage)
          .sorted()
          .collect(Collectors.joining(" "))
      );
    }
  }

  private static void validateOAuth2(McpProxyPlanSecurity.OAuth2 oauth2) {
    // Only the Default group applies here, unlike the JWT check.
    var violations = VALIDATOR.validate(oauth2);
    if (!violations.isEmpty()) {
      throw new InvalidMcpProxyRequestException(
        violations
          .stream()
          .map(ConstraintViolation::getMessage)
          .sorted()
          .collect(Collectors.joining(" "))
      );
    }
  }

  private static void validateApiKey(McpApiKeyConfiguration configuration) {
    // The header name is required only when the custom header is enabled; otherwise apiKeyHeader
    // is not checked.
    if (configuration.enableCustomApiKeyHeader() && isBlank(configuration.apiKeyHeader())) {
      throw new InvalidMcpProxyRequestException(
        "API_KEY plan with enableCustomApiKeyHeader=true requires a non-blank 'apiKeyHeader'."
      );
    }
  }

  private static boolean isBlank(@Nullable String value) {
    return value == null || value.isBlank();
  }
}
