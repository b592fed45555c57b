package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Inputs for an MCP studio: a proxy built from one or more studio backends
 * and a specification of the picked items.
 */
public interface CreateMcpStudioCommand {

 /** Default supported MCP protocol versions for the smart form. */
 Set<McpProtocolVersion> DEFAULT_SUPPORTED_PROTOCOL_VERSIONS = Set.of(McpProtocolVersion.V_2025_03_26, McpProtocolVersion.V_2025_06_18,
                                                               McpProtocolVersion.V_2025_11_25, McpProtocolVersion.V_2026_07_28);

 /**
  * Existing API id, if any.
  *
  * @return null by default
  */
 default @Nullable String id(){
  // Null means no existing API.
  return null;
 };


  /**
   * Entity ID derived from the resource name via {@link ProxyEntityId#MCP}.
   */
  default String entityId() {
    // Same derivation as CreateMcpProxyCommand#entityId(), so both command kinds turn a name into
    // an ID the same way.
    return ProxyEntityId.MCP.fromName(name());
  }

 /**
  * Required, non-blank; entityId() is derived from it.
  */
 @NotBlank String name();

  /**
   * Optional; may be null.
   */
  @Nullable String description();

 /**
  * Absolute listen path.
  */
 @NotBlank String contextPath();

 /** MCP protocol versions accepted on this proxy entrypoint. */
 @NotEmpty default Set<McpProtocolVersion> supportedProtocolVersions() {
  // Returns the shared immutable constant, four versions wide, unlike the single-version default
  // of CreateMcpProxyCommand; callers cannot modify it.
  return DEFAULT_SUPPORTED_PROTOCOL_VERSIONS;
 }

 /**
  * The studio backends, derived when the command is composed; CreateMcpStudioUseCase requires at
  * least one in the composed command.
  */
 List<? extends @Valid McpStudioBackend> backends();

 /**
  * The raw specification of the studio items.
  */
 @NotNull McpStudioRawSpecification specification();

 /**
  * Used when an implementation does not supply its own version.
  */
 @NotBlank default String version(){
  return "1.0.0";
 }

 /** Plans attached at creation time. */
 @NotNull List<? extends @Valid CreateMcpProxyPlanCommand> plans();

 /**
  * FGA is disabled by default.
  */
 default boolean fgaEnabled() { return false; }

 /**
  * Per-toolset upstream credentials. Empty by default.
  */
 default List<@Valid McpStudioUpstreamAuthEntry> upstreamAuth() {
  // Immutable empty list; callers cannot add entries to this default.
  return Collections.emptyList();
 }

 /**
  * Which authentication type(s) the studio must offer — derived from its
  * plans. Mirrors {@link CreateMcpProxyCommand#identityProviders()}.
  */
 default java.util.List<McpIdentityProvider> identityProviders() {
  // Recomputed from plans() on every call.
  return McpIdentityProvider.fromPlans(plans());
 }

 /**
  * Deploy gate: whether the write also deploys the proxy. {@code true} by default.
  */
 default boolean deploy() {
  // Unlike CreateMcpProxyCommand, where deploy() has no default, studios deploy unless an
  // implementation overrides this.
  return true;
 }

 /**
  * Proxy-wide execution mode for the studio-authored endpoint.
  */
 default @Nullable FlowExecution flowExecution() {
  // Null leaves the execution mode unset.
  return null;
 };

 /** Custom plan-independent flows attached to the V4 definition. */
 default java.util.List<Flow> flows() {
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
