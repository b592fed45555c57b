package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.mineza.common.mcp.spec.McpProtocolVersion;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Replaces an MCP proxy's supported protocol versions at the entrypoint and endpoint levels.
 * The entrypoint list must not be empty.
 *
 * @param supportedProtocolVersions ISO dates for the entrypoint, e.g. [2025-06-18, 2024-11-05]
 * @param endpointProtocolVersions optional — ISO dates for the endpoint
 */
public record UpdateMcpProtocolVersionsRequest(
    @NotEmpty
        List<@Pattern(regexp = ISO_DATE, message = "Protocol version must be an ISO date, e.g. 2025-06-18") String>
            supportedProtocolVersions,
    @Nullable List<@Pattern(regexp = ISO_DATE, message = "Protocol version must be an ISO date, e.g. 2025-06-18")
            String>
        endpointProtocolVersions) {

  /**
   * Checks shape only: four, two and two digits, so 2025-13-99 also matches.
   */
  static final String ISO_DATE = "^\\d{4}-\\d{2}-\\d{2}$";

  /** The validated entrypoint versions, as protocol-version values. */
  public Set<McpProtocolVersion> entrypointVersions() {
    return toVersions(supportedProtocolVersions);
  }

  /** The validated endpoint versions, or null when none were given. */
  public @Nullable Set<McpProtocolVersion> endpointVersions() {
    // Null and empty differ: an omitted list gives null, while an empty list gives an empty set,
    // because this list has no @NotEmpty.
    return endpointProtocolVersions == null ? null : toVersions(endpointProtocolVersions);
  }

  private static Set<McpProtocolVersion> toVersions(List<String> values) {
    // Equal versions collapse to one element and list order is lost, so [2025-06-18, 2025-06-18]
    // yields a one-element set. The result cannot be modified.
    return values.stream().map(McpProtocolVersion::of).collect(Collectors.toUnmodifiableSet());
  }
}
