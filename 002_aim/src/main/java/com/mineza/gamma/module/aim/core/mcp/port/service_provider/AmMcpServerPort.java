package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import java.util.List;

/** Port for creating and deleting MCP Server resources in AM. */
public interface AmMcpServerPort {
  CreatedMcpServerResource createMcpServerResource(
      String organizationId,
      String environmentId,
      String amDomainId,
      String serverName,
      String resourceIdentifier,
      List<McpToolFeature> features,
      List<String> scopes
  );

  void deleteMcpServerResource(String organizationId, String environmentId, String amDomainId, String amResourceId);

  /** Updates the identifier of the AM MCP Server resource. */
  void updateResourceIdentifier(String organizationId, String environmentId, String amDomainId, String amResourceId, String resourceIdentifier);

  /**
   * Keep resourceId, because deleteMcpServerResource and updateResourceIdentifier address the
   * resource by it, not by client id.
   */
  record CreatedMcpServerResource(String resourceId, String clientId, String clientSecret) {}

  record McpToolFeature(
      String key,
      String description,
      List<String> scopes
  ) {}
}
