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
   * These records are distinct from the same-named records in ApimMcpStudioWriterPort.
   */
  record CreatedApi(String apiId) {}

  record CreatedPlan(String planId) {}

  /**
   * The caller supplies the API id, as the Studio writer does, so the id is known before creation.
   */
  CreatedApi createApi(CreateMcpProxyCommand command, ExecutionContext ctx, String apiId);

  CreatedPlan createPlan(String apiId, CreateMcpProxyPlanCommand command, ExecutionContext ctx, String securityScopesKey);

  /** APIM plan security configuration for the given plan security. */
  String planSecurityConfiguration(McpProxyPlanSecurity security);

  void deleteApi(String apiId, ExecutionContext ctx, String userId);

  void setVisibilityPublic(String apiId, ExecutionContext ctx, String userId);

  void startApi(String apiId, ExecutionContext ctx, String userId);

  void stopApi(String apiId, ExecutionContext ctx, String userId);

  void attachAmOAuthResource(
      String apiId,
      String amDomainId,
      String resourceId,
      String clientId,
      String clientSecret,
      String planId,
      ExecutionContext ctx,
      String userId
  );

  void attachGenericOAuthResource(
      String apiId,
      McpOAuth2GenericPlanConfig config,
      ExecutionContext ctx,
      String userId
  );

  /**
   * attachGenericOAuthResource adds a resource, while this replaces the one already on the API.
   */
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
   * Either patched map may be null, and each targets a separate configuration of the named
   * endpoint.
   */
  void updateEndpointConnection(
      String apiId,
      String endpointName,
      @Nullable Map<String, Object> patchedConfiguration,
      @Nullable Map<String, Object> patchedSharedConfiguration,
      ExecutionContext ctx,
      String userId
  );

  void updateEntrypoints(String apiId, String gataEnvId, ExecutionContext ctx, String userId);

  void updateNameAndDescription(String apiId, String name, @Nullable String description, ExecutionContext ctx, String userId);

  /**
   * protocolVersions is required, while initialMcpPlanProtocolVersions may be null.
   */
  void updateProtocolVersions(
      String apiId,
      Set<McpProtocolVersion> protocolVersions,
      @Nullable Set<McpProtocolVersion> initialMcpPlanProtocolVersions,
      ExecutionContext ctx,
      String userId
  );

  /**
   * flowExecution may be null, but the flow list is required. Pass an empty list to mean no flows.
   */
  void updateApiFlows(
      String apiId,
      @Nullable FlowExecution flowExecution,
      List<Flow> flows,
      ExecutionContext ctx,
      String userId
  );

  void updatePlanFlows(
      String apiId,
      String planId,
      List<Flow> flows,
      ExecutionContext ctx,
      String userId
  );

  /**
   * This returns its own resolved definition. Callers should continue with the returned value
   * rather than the argument.
   */
  ResolvedMcpProxyDefinition updateFromImport(
      String apiId,
      ResolvedMcpProxyDefinition resolved,
      ExecutionContext ctx,
      String userId
  );
}
