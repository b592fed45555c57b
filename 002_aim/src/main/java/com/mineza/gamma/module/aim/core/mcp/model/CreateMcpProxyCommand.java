package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Inputs for a standalone MCP proxy, with a {@link #mode()} discriminator
 * ({@link McpProxyMode}).
 */
public interface CreateMcpProxyCommand {

 /** Default MCP protocol version for the submit form. */
 McpProtocolVersion DEFAULT_PROTOCOL_VERSION = McpProtocolVersion.V_2025_11_25;


 /** Display name of the MCP proxy. Required, non-blank. */
 @NotBlank String name();

 /**
  * Stable technical ID — derived from {@link #name()} via {@link ProxyEntityId#MCP}.
  *
  * @return entity ID
  */
 default String entityId() {
  // Computed from name() on each call, so a different name yields a different entity ID.
  return ProxyEntityId.MCP.fromName(name());
 }

 /**
  * Existing API id, if any.
  *
  * @return null by default
  */
 default @Nullable String id(){
  // Null means no existing API.
  return null;
 };

 /** Optional human-readable description. */
 @Nullable String description();

 /**
  * Entry-point path under the gateway base
  * (e.g. {@code /mcp/openmeteo}).
  */
 @NotBlank String contextPath();

 /** Mode discriminator. */
 @NotNull McpProxyMode mode();

 /** Upstream MCP server URL. */
 @NotBlank String serverUrl();

 /**
  *  the MCP protocol version .
  */
 @NotNull McpProtocolVersion protocolVersion();

  /**
   * Protocol versions offered on this entrypoint.
   * Defaults to the selected {@link #protocolVersion()} only.
   */
  default Set<McpProtocolVersion> entrypointProtocolVersions() {
      // Set.of rejects null, so this throws NullPointerException when protocolVersion() returns
      // null.
      return Set.of(protocolVersion());
  }

  /**
   * Protocol versions accepted by the upstream endpoint.
   * Defaults to the selected {@link #protocolVersion()} only.
   */
  default Set<McpProtocolVersion> endpointProtocolVersions() {
      // Same single-version default as the entrypoint side, so overriding only one of the two
      // makes the entrypoint and endpoint sets differ.
      return Set.of(protocolVersion());
  }

 /**
  * Upstream credential material, free-form (e.g. {@code bearerToken},
  * {@code username}/{@code password}).
  */
 @Nullable Map<String, Object> upstreamAuth();

 /**
  * Version of the proxy. Defaults to {@code "1.0.0"}.
  */
 @NotBlank default String version() {
  // Used when an implementation does not supply its own version.
  return "1.0.0";
 }

 /**
  * Plans attached at proxy creation time.
  */
 @NotNull List<? extends @Valid CreateMcpProxyPlanCommand> plans();

 /**
  * Which authentication type(s) this proxy must offer — derived from its plans.
  */
 default java.util.List<McpIdentityProvider> identityProviders() {
  // Recomputed from plans() on every call, so it always follows the current plan list.
  return McpIdentityProvider.fromPlans(plans());
 }

 /**
  * Deploy gate: whether the write also deploys the proxy.
  */
 boolean deploy();

 /**
  * Proxy-wide execution mode. {@code null} by default.
  */
 default @Nullable FlowExecution flowExecution() {
  // Null leaves the proxy-wide execution mode unset.
  return null;
 };

 /** Custom plan-independent flows attached to the V4 definition. */
 default java.util.List<Flow> flows() {
  // List.of() is immutable, so callers cannot add flows to this default.
  return java.util.List.of();
 };

 /** Free-form tags applied to the V4 definition on creation. */
 default java.util.List<String> tags() {
  return java.util.List.of();
 };

 /** CORS settings for browser-reachable MCP entrypoints. */
 default @Nullable CorsConfiguration cors() {
  return null;
 };

 /** Reject requests containing a null byte in query params or headers. */
 default @Nullable Boolean rejectNullByte() {
  return null;
 };
}
