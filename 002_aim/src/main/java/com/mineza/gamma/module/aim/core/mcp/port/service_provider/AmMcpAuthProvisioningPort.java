package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Provisions Access Management resources for an MCP proxy. */
public interface AmMcpAuthProvisioningPort {
  /**
   * Only amGatewayUrl and authorizationServerUrl may be null. All other fields, including
   * clientSecret and the scope id list, are always present.
   */
  record AmProvisionResult(
      String resourceId,
      String clientId,
      String clientSecret,
      String domainHrid,
      String domainId,
      @Nullable String amGatewayUrl,
      @Nullable String authorizationServerUrl,
      List<String> createdScopeIds
  ) {}

  /**
   * This may return null, but rollback accepts only a non-null result. Check the value before
   * passing it on.
   */
  @Nullable AmProvisionResult provision(
      String serverName,
      String contextPath,
      List<AmMcpServerPort.McpToolFeature> features,
      List<String> scopeNames,
      ExecutionContext ctx
  );

  /**
   * This takes the complete result that provision returned.
   */
  void rollback(AmProvisionResult result, ExecutionContext ctx);

  /**
   * Realigns the AM MCP resource identifier with a new context path. Does nothing by default.
   *
   * @param amDomainId          AM domain id
   * @param resourceId          AM resource id
   * @param newContextPath      new context path
   * @param ctx                 execution context
   */
  default void updateResourceIdentifier(String amDomainId, String resourceId, String newContextPath, ExecutionContext ctx) {}

  /**
   * Whether AM can be provisioned for {@code organizationId}. The default reports AM as unavailable.
   *
   * @return {@link Optional#empty()} when AM is available, or the human-readable reason when not
   */
  default Optional<String> unavailabilityReason(String organizationId) {
    // Unless overridden, AM always reads as unavailable. The sense is inverted: an empty Optional
    // means available, and a present value holds the reason.
    return Optional.of("no Gravitee Access Management connection is configured for the organization");
  }
}
