package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * An endpoint group of an MCP proxy, with its {@code loadBalancer}, {@code sharedConfiguration} and
 * endpoint list.
 */
public record McpProxyEndpointGroupResponse(
        String name,
        String type,
        @Nullable LoadBalancerDto loadBalancer,
        List<McpProxyEndpointResponse> endpoints,
        @Nullable Map<String, Object> sharedConfiguration) {

  /** Load balancer settings (type only). */
  public record LoadBalancerDto(String type) {
  }
}
