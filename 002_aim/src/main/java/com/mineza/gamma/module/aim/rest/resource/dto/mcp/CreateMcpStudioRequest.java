package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * HTTP request body for creating a Studio MCP server.
 *
 * <p>
 * Unlike {@link CreateMcpProxyRequest}, the request accepts the full structured specification directly —
 * tools ({@code {id, alias}}), prompts, and resources — rather than only transport parameters. The
 * {@code supportedProtocolVersions} list must be provided explicitly (non-empty).
 * </p>
 */
public record CreateMcpStudioRequest(@NotBlank String name, @Nullable String description, @NotBlank String contextPath,

        /** Protocol versions this Studio endpoint accepts. Must contain at least one entry. */
        @JsonProperty("supportedProtocolVersions") @NotEmpty List<@Pattern(regexp = "^\\d{4}-\\d{2}-\\d{2}$", message = "Protocol version must be an ISO date, e.g. 2025-06-18") String> supportedProtocolVersionValues,

        /** Full structured specification: which tools, prompts, and resources to expose. */
        @NotNull SpecificationDto specification,

        @NotNull List<@Valid PlanResponse> plans,

        /** When {@code true}, FGA is enabled for this Studio endpoint. Defaults to {@code false} if null. */
        @JsonProperty("fgaEnabled") @Nullable Boolean fgaFlag,

        /** Per-source upstream auth entries. Optional — defaults to empty. */
        @JsonProperty("upstreamAuth") @Nullable List<@Valid UpstreamAuthEntryDto> upstreamAuthEntries)
        implements CreateMcpStudioCommand {

  /**
   * Structured MCP specification as supplied by the admin.
   *
   * <p>
   * Tools may carry an optional {@code alias}. Prompts and resources are not aliased.
   * </p>
   */
  public record SpecificationDto(@NotNull List<@Valid ToolEntryDto> tools, @Nullable List<UUID> promptIds,
          @Nullable List<UUID> resourceIds) implements McpStudioRawSpecification {

    /**
     * Null lists become empty so the accessors below never see null. Non-null lists are kept as
     * given.
     */
    public SpecificationDto {
      tools = tools == null ? List.of() : tools;
      promptIds = promptIds == null ? List.of() : promptIds;
      resourceIds = resourceIds == null ? List.of() : resourceIds;
    }

    @Override
    public List<UUID> toolIds() {
      // Keeps request order, and a tool listed twice appears twice here.
      return tools.stream().map(ToolEntryDto::id).toList();
    }

    @Override
    public Map<UUID, String> toolAliases() {
      // Null or blank aliases are dropped, so those tools keep their own names. For a repeated id
      // the last alias wins: [{A,"x"},{A,"y"}] gives {A="y"}.
      return tools
          .stream()
          .filter(t -> t.alias() != null && !t.alias().isBlank())
          .collect(Collectors.toMap(ToolEntryDto::id, ToolEntryDto::alias, (a, b) -> b));
    }
  }

  /**
   * A tool entry in the Studio specification, with an optional {@code alias}.
   */
  public record ToolEntryDto(@NotNull UUID id,
          @Pattern(regexp = "^[a-zA-Z0-9_=-]+$", message = "Tool alias must match ^[a-zA-Z0-9_=-]+$") @Nullable String alias) {
  }

  public record PlanResponse(String name, @JsonProperty("security") McpPlanSecurityDto securityDto)
      implements CreateMcpProxyPlanCommand {

    @Override
    public McpProxyPlanSecurity security() {
      // A missing security object gives null, which @NotNull refuses.
      return securityDto == null ? null : securityDto.toCore();
    }
  }

  /**
   * Upstream auth for one catalog source, identified by {@code catalogSourceId}.
   */
  public record UpstreamAuthEntryDto(@NotNull UUID catalogSourceId, @NotNull @Valid McpUpstreamAuthDto upstreamAuth) {
    public McpStudioUpstreamAuthEntry toCore() {
      return new McpStudioUpstreamAuthEntry(catalogSourceId, upstreamAuth.toCore());
    }
  }

  public CreateMcpStudioRequest {
    // Without upstream auth the result is an empty list. The version default only matters when
    // validation is bypassed, since @NotEmpty rejects null and empty.
    upstreamAuthEntries = upstreamAuthEntries == null ? List.of() : upstreamAuthEntries;
    supportedProtocolVersionValues = supportedProtocolVersionValues == null
        ? List.of()
        : supportedProtocolVersionValues;
  }

  // --- CreateMcpStudioCommand implementation ---

  @Override
  public Set<McpProtocolVersion> supportedProtocolVersions() {
    // Duplicate version strings collapse into one entry.
    return supportedProtocolVersionValues
        .stream()
        .map(McpProtocolVersion::of)
        .collect(Collectors.toSet());
  }

  @Override
  public List<McpStudioUpstreamAuthEntry> upstreamAuth() {
    return upstreamAuthEntries.stream().map(UpstreamAuthEntryDto::toCore).toList();
  }

  @Override
  public List<? extends McpStudioBackend> backends() {
    // This body has no backend field, so backends are always empty.
    return List.of();
  }

  @Override
  public boolean fgaEnabled() {
    // Both null and false leave FGA disabled.
    return Boolean.TRUE.equals(fgaFlag);
  }
}
