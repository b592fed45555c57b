/*
 * Record bound from the JSON body for creating an MCP proxy, and also used directly as the core
 * create command. The compact constructor normalizes tags and upstream auth before anything reads
 * them. The version accessors turn ISO-date strings into McpProtocolVersion values through one
 * shared fallback rule in versionsOrLegacy. protocolVersion() builds on
 * endpointProtocolVersions(), so the explicit version, the endpoint list and the default all feed
 * the single chosen version. Plan is the per-plan body, and its security is converted the same way
 * as in the standalone plan request.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * HTTP request body for creating a new API MCP Proxy.
 */
public record CreateMcpProxyRequest(@NotBlank String name, @Nullable String description, @NotBlank String contextPath,
        @NotNull McpProxyMode mode, @NotBlank String serverUrl,
        @JsonProperty("protocolVersion") @Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2}$", message = "Protocol version must be an ISO date, e.g. 2025-06-18") @Nullable String protocolVersionValue,
        @JsonProperty("supportedProtocolVersions") @Nullable List<@Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2}$", message = "Protocol version must be an ISO date, e.g. 2025-06-18") String> supportedProtocolVersionValues,
        @JsonProperty("endpointProtocolVersions") @Nullable List<@Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2}$", message = "Protocol version must be an ISO date, e.g. 2025-06-18") String> endpointProtocolVersionValues,
        @Nullable Map<String, Object> upstreamAuth, @NotNull @Valid List<Plan> plans,
        @JsonProperty("deploy") @Nullable Boolean deployFlag, @Nullable List<String> tags)
        implements CreateMcpProxyCommand {

  static final String ISO_DATE = "^\\d{4}-\\d{2}-\\d{2}$";

  public CreateMcpProxyRequest {
    // Null tags become an empty list. A given list is copied with List.copyOf, giving an
    // unmodifiable list that rejects null elements with NullPointerException.
    tags = tags == null ? List.of() : List.copyOf(tags);
    // The client's map is replaced by the result of McpUpstreamAuth.proxyUpstreamAuth, so
    // upstreamAuth() returns that result rather than the raw input.
    upstreamAuth = McpUpstreamAuth.proxyUpstreamAuth(upstreamAuth);
  }

  @Override
  public McpProtocolVersion protocolVersion() {
    // An explicit protocolVersion wins. Otherwise the highest endpoint version is used, which with
    // no versions at all is McpProtocolVersionPolicy.DEFAULT. An unreadable version gives null,
    // which @NotNull refuses.
    try {
      // The fallback goes through endpointProtocolVersions() and not the raw list. If
      // McpProtocolVersion.of rejects an endpoint string with IllegalArgumentException, that
      // failure also lands in this catch.
      return protocolVersionValue != null
          ? McpProtocolVersion.of(protocolVersionValue)
          : McpProtocolVersionPolicy.highest(endpointProtocolVersions());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @Override
  public Set<McpProtocolVersion> entrypointProtocolVersions() {
    // Reads the JSON "supportedProtocolVersions" list and falls back exactly as the endpoint
    // versions do.
    return versionsOrLegacy(supportedProtocolVersionValues);
  }

  @Override
  public Set<McpProtocolVersion> endpointProtocolVersions() {
    return versionsOrLegacy(endpointProtocolVersionValues);
  }

  /**
   * A non-empty list is converted element by element into an unmodifiable set. A null or empty
   * list counts as missing. For example, values [] with protocolVersion "2025-06-18" gives the
   * one-element set of that version, and with protocolVersion also null it gives the set of
   * McpProtocolVersionPolicy.DEFAULT.
   */
  private Set<McpProtocolVersion> versionsOrLegacy(@Nullable List<String> values) {
    if (values != null && !values.isEmpty()) {
      return values.stream().map(McpProtocolVersion::of).collect(Collectors.toUnmodifiableSet());
    }
    return Set.of(protocolVersionValue != null
        ? McpProtocolVersion.of(protocolVersionValue)
        : McpProtocolVersionPolicy.DEFAULT);
  }

  @Override
  public boolean deploy() {
    // Deploying is the default: an absent or null "deploy" field means true, and only an explicit
    // false skips it.
    return deployFlag == null || deployFlag;
  }

  /**
   * Each plan must carry a valid "security" object; a missing one gives null, which @NotNull refuses.
   */
  public record Plan(String name, @JsonProperty("security") @NotNull @Valid McpPlanSecurityDto securityConfig)
      implements CreateMcpProxyPlanCommand {
    @Override
    public McpProxyPlanSecurity security() {
      return securityConfig == null ? null : securityConfig.toCore();
    }
  }
}
