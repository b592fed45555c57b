package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Composes the public connection URL for an A2A proxy: {@code {gateway}{contextPath}}.
 *
 * <p>Returns {@code null} rather than throwing when no default HTTP gateway endpoint is configured.
 * The gateway base is resolved through {@link ApimGatewayUrlPort#resolveDefaultHttpGatewayUrl}.
 */
@DomainService
@AllArgsConstructor
public class A2aConnectionUrlDomainService {

  private final ApimGatewayUrlPort apimGatewayUrlPort;

  /**
   * Build the connection URL for a proxy declaring {@code contextPath}.
   *
   * @param ctx         execution context
   * @param contextPath the proxy's declared context path (may be null)
   * @return {@code {gateway}{contextPath}}, or null if the path is blank or no gateway URL is available
   */
  public @Nullable String resolveConnectionUrl(ExecutionContext ctx, @Nullable String contextPath) {
    // A null or blank path gives no URL, rather than the bare gateway base.
    if (contextPath == null || contextPath.isBlank()) {
      return null;
    }
    try {
      // The port signals a missing default gateway endpoint by throwing. Here that case becomes a
      // null URL instead of an error.
      return joinUrl(apimGatewayUrlPort.resolveDefaultHttpGatewayUrl(ctx), contextPath);
    } catch (AmNotConfiguredException e) {
      // No default HTTP gateway endpoint to build a URL against
      return null;
    }
  }

  /** Joins gateway base and context path with a single separator slash. */
  static String joinUrl(String gatewayBase, String contextPath) {
    String base = gatewayBase.replaceAll("/+$", "");
    String path = contextPath.startsWith("/") ? contextPath : "/" + contextPath;
    return base + path;
  }
}
