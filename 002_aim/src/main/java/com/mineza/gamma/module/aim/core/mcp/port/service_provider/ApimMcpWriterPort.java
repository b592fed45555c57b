/*
 * Writes the APIM API behind an MCP Proxy. It creates the API and plans, attaches OAuth resources,
 * controls visibility and start or stop, and edits the connection, entrypoints, naming, protocol
 * versions and flows. Each write takes the apiId from CreatedApi, the execution context and the
 * acting user id. updateFromImport returns the prior definition, so an import can be undone.
 */
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.mcp.model.McpOAuth2GenericPlanConfig;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.ResolvedMcpProxyDefinition;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** WRITE-side APIM port for an MCP Proxy. */
public interface ApimMcpWriterPort {
  /**
   * Holds the APIM id of the created API, which every other write method takes as apiId.
   */
  record CreatedApi(String apiId) {}

  /**
   * Holds the new plan's id, which updatePlanFlows takes as planId.
   */
  record CreatedPlan(String planId) {}

  CreatedApi createApi(CreateMcpProxyCommand command, ExecutionContext ctx, String userId);

  CreatedPlan createPlan(String apiId, CreateMcpProxyPlanCommand plan, ExecutionContext ctx, String userId);

  /** APIM plan security configuration for the given plan security. */
  String planSecurityConfiguration(McpProxyPlanSecurity security);

  void deleteApi(String apiId, ExecutionContext ctx, String userId);

  void setVisibilityPublic(String apiId, ExecutionContext ctx, String userId);

  void startApi(String apiId, ExecutionContext ctx, String userId);

  /**
   * Counterpart of startApi; the Studio writer port offers no stop.
   */
  void stopApi(String apiId, ExecutionContext ctx, String userId);

  /**
   * AmProvisionResult.amGatewayUrl is nullable while this parameter is not, so a null URL must be
   * handled before the call.
   */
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

  void replaceGenericOAuthResource(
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

  /**
   * Either map may be null, and each targets a separate configuration of the endpoint.
   */
  void updateEndpointConnection(
      String apiId,
      String serverUrl,
      @Nullable Map<String, Object> upstreamAuth,
      @Nullable Map<String, Object> sharedConfiguration,
      ExecutionContext ctx,
      String userId
  );

  /**
   * The stored proxy record has a matching updateEntrypoints in GammaMcpProxyRepository, keyed by
   * gamma id rather than the APIM id.
   */
  void updateEntrypoints(String apiId, String contextPath, ExecutionContext ctx, String userId);

  void updateNameAndDescription(String apiId, String name, @Nullable String description, ExecutionContext ctx, String userId);

  /**
   * entrypointVersions is required, while endpointVersions may be null.
   */
  void updateProtocolVersions(
      String apiId,
      Set<McpProtocolVersion> entrypointVersions,
      @Nullable Set<McpProtocolVersion> endpointVersions,
      ExecutionContext ctx,
      String userId
  );

  /**
   * Sets the API-level flows and, when given, the flow execution settings. A null flowExecution is
   * allowed, but flows must be a list.
   */
  void updateApiFlows(
      String apiId,
      @Nullable FlowExecution flowExecution,
      List<Flow> flows,
      ExecutionContext ctx,
      String userId
  );

  /**
   * Targets the flows of one plan, identified by planId within apiId.
   */
  void updatePlanFlows(
      String apiId,
      String planId,
      List<Flow> flows,
      ExecutionContext ctx,
      String userId
  );

  /**
   * This returns the definition the API had before, so the caller can roll back to it.
   */
  ResolvedMcpProxyDefinition updateFromImport(
      String apiId,
      ResolvedMcpProxyDefinition definition,
      ExecutionContext ctx,
      String userId
  );
}
