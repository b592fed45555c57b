/*
 * Record form of a studio command for the import path, carrying already resolved item ids instead
 * of backend references. It overrides backends to an empty list and deploy to false, the latter
 * replacing the interface default of true. fgaEnabled and supportedProtocolVersions come from
 * components rather than defaults. Lists and the map are stored as given, with no copying or null
 * checks in the record.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Import-path {@link CreateMcpStudioCommand}.
 *
 * <p>Backend refs are unsupported on this path; {@link #backends()} is always empty,
 * and {@link #deploy()} is always {@code false}.
 */
public record ImportMcpStudioCommand(
  @NotBlank String name,
  @NotBlank String version,
  @Nullable String description,
  @NotBlank String contextPath,
  @NotEmpty Set<McpProtocolVersion> supportedProtocolVersions,
  @NotNull ResolvedSpecification specification,
  @NotNull List<McpStudioUpstreamAuthEntry> upstreamAuth,
  @NotNull List<ImportMcpProxyCommand.Plan> plans,
  boolean fgaEnabled,
  @Nullable CorsConfiguration cors,
  @Nullable Boolean rejectNullByte) implements CreateMcpStudioCommand {

  /**
   * Returns an empty list regardless of the specification, so code reading backends from this
   * command finds none.
   */
  @Override public List<? extends McpStudioBackend> backends() {
    return List.of();
  }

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

  @Override @NotEmpty public Set<McpProtocolVersion> supportedProtocolVersions() {
    return supportedProtocolVersions;
  }

  @Override @NotNull public ResolvedSpecification specification() {
    return specification;
  }

  /**
   * Required non-null here, whereas the interface default would return an empty list.
   */
  @Override @NotNull public List<McpStudioUpstreamAuthEntry> upstreamAuth() {
    return upstreamAuth;
  }

  /**
   * Ids of the picked tools, prompts and resources, with toolAliases keyed by tool id; none of
   * these is copied here.
   */
  public record ResolvedSpecification(
    List<UUID> toolIds,
    List<UUID> promptIds,
    List<UUID> resourceIds,
    Map<UUID, String> toolAliases) implements McpStudioRawSpecification {
  }
}
