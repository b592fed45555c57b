package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Builds an MCP proxy's gateway base URL from the default HTTP gateway URL and the proxy's context
 * path.
 */
@DomainService
@RequiredArgsConstructor
public class McpConnectionUrlDomainService {

  private final ApimGatewayUrlPort apimGatewayUrlPort;

  /**
   * Joins the default HTTP gateway's base URL with the MCP proxy's context path, yielding the URL
   * clients connect to.
   *
   * <p>A missing or blank context path returns {@code null}. {@code null} also when the Access
   * Management setting is unconfigured.
   *
   * @param executionContext the caller's execution context
   * @param contextPath the MCP proxy's context path
   * @return the gateway base URL, or {@code null} when no context path is given or when the
   *     Access Management setting is unconfigured
   */
  @Nullable
  public String resolveMcpUrl(ExecutionContext executionContext, @Nullable String contextPath) {
    // This check comes before the port call, so a blank path never triggers a gateway lookup.
    if (contextPath == null || contextPath.isBlank()) {
      return null;
    }
    try {
      return joinUrl(apimGatewayUrlPort.resolveDefaultHttpGatewayUrl(executionContext), contextPath);
    } catch (AmNotConfiguredException notConfigured) {
      return null;
    }
  }

  /**
   * Joins a gateway base URL and a context path, tolerating a trailing slash on the base and a
   * missing leading slash on the path.
   *
   * @param gatewayBase the default HTTP gateway's base URL
   * @param contextPath the MCP proxy's context path
   * @return the combined URL
   */
  static String joinUrl(String gatewayBase, String contextPath) {
    // Strips every trailing slash, not just one. For example, "gw//" and "mcp" give "gw/mcp", and
    // "gw/" and "/mcp" also give "gw/mcp".
    String base = gatewayBase.replaceAll("/+$", "");
    // Only the base is trimmed, so a path that starts with "//" keeps both slashes.
    String path = contextPath.startsWith("/") ? contextPath : "/" + contextPath;
    return base + path;
  }
}
