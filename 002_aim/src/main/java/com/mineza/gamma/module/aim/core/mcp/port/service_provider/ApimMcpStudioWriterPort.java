/*
 * Writes the APIM side of a Studio-kind proxy. It creates the API from a command and an enriched
 * spec, then adds plans, OAuth resources, visibility, FGA and start. It can also later swap the
 * backend specification and put it back.
 */
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.CatalogServerConnection;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioEnrichedSpec;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/** WRITE-side port for a Studio-kind MCP Proxy. */
public interface ApimMcpStudioWriterPort {
  /**
   * This is an opaque token with no members. updateSpecification returns it and
   * restoreSpecification takes it back, so callers only pass it through.
   */
  interface ReplacedSpecification {}

  /**
   * Wraps the id of the new API, which every later write method takes as apiId.
   */
  record CreatedApi(String apiId) {}

  record CreatedPlan(String planId) {}

  CreatedApi createApi(CreateMcpStudioCommand command, McpStudioEnrichedSpec enrichedSpec, ExecutionContext ctx, String userId);

  CreatedPlan createPlan(
      String apiId,
      CreateMcpProxyPlanCommand plan,
      ExecutionContext ctx,
      String userId
  );

  void deleteApi(String apiId, ExecutionContext ctx, String userId);

  void setVisibilityPublic(String apiId, ExecutionContext ctx, String userId);

  void startApi(String apiId, ExecutionContext ctx, String userId);

  void attachAmOAuthResource(
      String apiId,
      String amGatewayUrl,
      String securityDomain,
      String clientId,
      String clientSecret,
      String resourceName,
      ExecutionContext ctx,
      String userId
  );

  void attachGenericOAuthResource(
      String apiId,
      McpOAuth2GenericPlanConfig config,
      ExecutionContext ctx,
      String userId
  );

  void attachAuth0Resource(
      String apiId,
      McpOAuth2Auth0Config config,
      ExecutionContext ctx,
      String userId
  );

  void setFgaEnabled(String apiId, boolean enabled, ExecutionContext ctx, String userId);

  /**
   * Takes the token returned by updateSpecification to put back the specification that call
   * replaced.
   */
  void restoreSpecification(String apiId, ReplacedSpecification replaced, ExecutionContext ctx, String userId);

  boolean updateBackendConnection(String apiId, String endpointName, CatalogServerConnection enriched, ExecutionContext ctx, String userId);

  /**
   * Returns what it replaced, so a caller can hand it to restoreSpecification if a later step
   * fails.
   */
  ReplacedSpecification updateSpecification(String apiId, List<? extends McpStudioBackend> backends, McpStudioEnrichedSpec enrichedSpec,
      ExecutionContext ctx, String userId);
}
