/*
 * Record form of an MCP proxy command for the import path, where protocol sets, tags and plans
 * arrive as explicit components instead of interface defaults. Its accessors override the defaults
 * that would derive both protocol sets from protocolVersion. protocolVersion is instead derived
 * from the endpoint set, so the two never call each other in a loop.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Import-path {@link CreateMcpProxyCommand}. Key invariants hard-coded: mode=PROXY, deploy=false. */
public record ImportMcpProxyCommand(
  @NotBlank String name,
  @NotBlank String version,
  @Nullable String description,
  @NotBlank String contextPath,
  @NotBlank String serverUrl,
  @NotEmpty Set<McpProtocolVersion> entrypointProtocolVersions,
  @NotEmpty Set<McpProtocolVersion> endpointProtocolVersions,
  @Nullable Map<String, Object> upstreamAuth,
  @NotNull List<Plan> plans,
  List<String> tags,
  @Nullable CorsConfiguration cors,
  @Nullable Boolean rejectNullByte) implements CreateMcpProxyCommand {

 /**
  * Set.copyOf throws NullPointerException on a null set or a null element, so both protocol sets
  * must be present when the record is built, before any Bean Validation runs. A null tags list is
  * accepted and becomes empty.
  */
 public ImportMcpProxyCommand {
  entrypointProtocolVersions = Set.copyOf(entrypointProtocolVersions);
  endpointProtocolVersions = Set.copyOf(endpointProtocolVersions);
  tags = tags == null ? List.of() : List.copyOf(tags);
 }

 @Override public McpProxyMode mode() {
  return McpProxyMode.PROXY;
 }

 /**
  * Takes whichever version McpProtocolVersionPolicy.highest selects from the endpoint set; the
  * entrypoint set plays no part here.
  */
 @Override public McpProtocolVersion protocolVersion() {
  return McpProtocolVersionPolicy.highest(endpointProtocolVersions);
 }

 /**
  * Fixed regardless of input, so an import write never deploys the proxy itself.
  */
 @Override public boolean deploy() {
  return false;
 }

 @Override @NotBlank public String name() {
  return name;
 }

 @Override @NotBlank public String version() {
  return version;
 }

 @Override @NotBlank public String contextPath() {
  return contextPath;
 }

 @Override @NotBlank public String serverUrl() {
  return serverUrl;
 }

 @Override @NotEmpty public Set<McpProtocolVersion> entrypointProtocolVersions() {
  return entrypointProtocolVersions;
 }

 @Override @NotEmpty public Set<McpProtocolVersion> endpointProtocolVersions() {
  return endpointProtocolVersions;
 }

 /**
  * Import plan entry whose description, characteristics, flows and restrictions fall back to the
  * CreateMcpProxyPlanCommand defaults. Validation is supplied explicitly instead of defaulting to
  * MANUAL.
  */
 public record Plan(
   @NotBlank String name,
   @NotNull @Valid McpProxyPlanSecurity security,
   @NotNull PlanValidation validation,
   boolean commentRequired) implements CreateMcpProxyPlanCommand {

  @Override @NotBlank public String name() {
   return name;
  }

  @Override @NotNull public PlanValidation validation() {
   return validation;
  }
 }
}
