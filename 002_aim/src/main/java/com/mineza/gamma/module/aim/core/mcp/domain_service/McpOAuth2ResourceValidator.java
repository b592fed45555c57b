package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpDeclaredResources;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuthConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;

import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Rejects an OAUTH2 plan whose oauth2 resource is missing or not declared on the MCP proxy.
 *
 * <p>The resource name the plan refers to is checked against the resources actually declared in
 * the proxy's API definition.
 */
public final class McpOAuth2ResourceValidator {

  private static final Logger log = NodeLoggerFactory.getLogger(McpOAuth2ResourceValidator.class);

  private McpOAuth2ResourceValidator() {
    // Utility class.
  }

  /*
   * A value is expression-valued if it contains an opening brace, optionally followed by spaces,
   * then '#', 'T' or '(' - e.g. '{#...}' or '{T(...)}'.
   */
  private static final Pattern EXPRESSION_OPENER = Pattern.compile("\\{ *[#T(]");

  /**
   * Checks the resource an OAUTH2 plan names against the resources declared on the MCP proxy.
   *
   * <p>A blank name, an invisible proxy or an unreadable definition refuses the plan. An
   * expression-valued name is not checked, only logged: it has no resolved value to check now.
   * Securities without a resource to check are let through.
   *
   * @param mcpProxyLookupDomainService resolves the resources declared on the MCP proxy
   * @param executionContext the caller's execution context
   * @param isSystemAdmin true when the caller has the system admin role
   * @param callerId the caller's user id, used to scope the definition lookup
   * @param mcpProxyId the identifier of the MCP proxy the plan is added to
   * @param security the resolved security of the plan being added
   */
  public static void ensureOAuth2ResourceDeclared(
    McpProxyLookupDomainService mcpProxyLookupDomainService,
    ExecutionContext executionContext,
    boolean isSystemAdmin,
    String callerId,
    String mcpProxyId,
    McpProxyPlanSecurity security
  ) {
    String requested = requestedResource(security);
    // Null means this security type is not checked. It is distinct from "", which is refused just
    // below.
    if (requested == null) {
      return;
    }
    if (requested.isBlank()) {
      throw new InvalidMcpProxyRequestException(
        "OAUTH2 plan names no oauth2 resource. Set 'oauthResource' to a resource declared on this MCP proxy."
      );
    }
    // Checked before the lookup, so an EL-valued name passes even when the proxy is not visible or
    // its definition cannot be read.
    if (isExpression(requested)) {
      log.warn(
        "Not verifying the oauth2 resource for MCP proxy [{}]: '{}' is EL-valued, so its resolved name is only knowable at the gateway.",
        mcpProxyId,
        requested
      );
      return;
    }

    var resources = mcpProxyLookupDomainService.findDeclaredResources(
      executionContext,
      isSystemAdmin,
      callerId,
      mcpProxyId
    );

    // A pattern switch statement must be exhaustive, so adding a result type stops compilation
    // here until it is handled.
    switch (resources) {
      case McpDeclaredResources.ProxyNotVisible proxyNotVisible:
        throw new McpProxyNotFoundException(mcpProxyId);
      case McpDeclaredResources.DefinitionUnreadable definitionUnreadable:
        throw new TechnicalDomainException(
          "Cannot verify the oauth2 resource for MCP proxy [" +
          mcpProxyId +
          "]: its API definition could not be read."
        );
      case McpDeclaredResources.Names names:
        // This is an exact, case-sensitive match with no trimming, so " x" does not match a
        // declared "x".
        if (!names.values().contains(requested)) {
          throw new InvalidMcpProxyRequestException(
            "OAUTH2 plan references resource '" +
            requested +
            "', which is not declared on this MCP proxy. Declared resources: " +
            (
              names
                .values()
                .isEmpty()
                ? "none"
                : String.join(", ",
                    names
                      .values()
                      .stream()
                      .sorted()
                      .toList()
                )
            )
          );
        }
        break;
    }
  }

  /**
   * Reads the resource an OAUTH2 plan names.
   *
   * <p>{@code null} marks a security whose resource is not checked here. An OAUTH2 plan without a
   * configured resource yields an empty string, which the caller refuses.
   */
  private static @Nullable String requestedResource(McpProxyPlanSecurity security) {
    return switch (security) {
      case McpProxyPlanSecurity.OAuth2 oauth2 -> {
        McpOAuthConfiguration configuration = oauth2.configuration();
        // A missing configuration and a missing resource both become "", so they are refused as
        // blank rather than skipped.
        yield configuration == null || configuration.oauthResource() == null ? "" : configuration.oauthResource();
      }
      // Passed through as is. A null resourceName is let through like the unchecked types.
      case McpProxyPlanSecurity.OAuth2Am am -> am.resourceName();
      case McpProxyPlanSecurity.OAuth2Generic hand -> null;
      case McpProxyPlanSecurity.OAuth2Auth0 auth0 -> null;
      case McpProxyPlanSecurity.ApiKey apiKey -> null;
      case McpProxyPlanSecurity.Keyless keyless -> null;
      case McpProxyPlanSecurity.Jwt jwtPlan -> null;
      case McpProxyPlanSecurity.Mtls mtlsPlan -> null;
      case McpProxyPlanSecurity.Unsupported doesNotApply -> null;
    };
  }

  /**
   * True when a resource name is an unresolved EL expression rather than a name, such as a managed
   * resource ({@code {#managed_resource['x']}}) or a SpEL expression ({@code
   * {T(System).getenv('X')}}).
   */
  public static boolean isExpression(String value) {
    return EXPRESSION_OPENER.matcher(value).find();
  }
}
