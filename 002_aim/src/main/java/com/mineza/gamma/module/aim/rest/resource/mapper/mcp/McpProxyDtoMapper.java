/*
 * Turns MCP proxy core models, stats and plans into REST response records through static methods
 * that share no state. toDetailDto is the deepest path. It maps each endpoint group through
 * toEndpointGroup, which in turn maps each endpoint through toEndpoint. It also renders
 * timestamps, the owner and the protocol versions through small null-tolerant helpers. Constructor
 * arguments are positional, so their order must match each response record's components.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper.mcp;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyEndpoint;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPlan;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyPrimaryOwner;
import com.mineza.gamma.module.aim.core.mcp.model.McpStats;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpPlanSecurityDto;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyDetailResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyEndpointGroupResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyEndpointResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyPlanResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyStatsResponse;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Maps {@link McpProxy} and related core models to their HTTP DTO representations.
 */
public final class McpProxyDtoMapper {

  /**
   * The class is never instantiated, because every member is static.
   */
  private McpProxyDtoMapper() {}

  /**
    * Maps an {@link McpProxy} entity to its response DTO.
    *
    * @param proxy the proxy entity
    * @return the response DTO
    */
  public static McpProxyResponse toDto(McpProxy proxy) {
    // Unlike the A2A summary, this one carries serverUrl and mode instead of a target URL.
    return new McpProxyResponse(proxy.id(), proxy.entityId(), proxy.contextPath(), proxy.name(), proxy.status(), proxy.serverUrl(), proxy.mode());
  }

  /**
   * Maps {@link McpStats} to its response representation.
   *
   * @param stats the proxy stats
   * @return the response DTO
   */
  public static McpProxyStatsResponse toStatsDto(McpStats stats) {
    // The three metrics are copied without rounding or unit conversion.
    return new McpProxyStatsResponse(stats.requests(), stats.errorRate(), stats.p95LatencyMs());
  }

  /**
   * Maps an {@link McpProxyPlan} to its response DTO.
   *
   * @param plan the plan entity
   * @return the response DTO
   */
  public static McpProxyPlanResponse toPlanDto(McpProxyPlan plan) {
    // Security goes through McpPlanSecurityDto.fromCore. Both timestamps become ISO strings or
    // null. The details' six fields are flattened after definitionVersion and flows.
    return new McpProxyPlanResponse(
      plan.id(),
      plan.apimPlanId(),
      plan.mcpProxyId(),
      plan.name(),
      plan.description(),
      McpPlanSecurityDto.fromCore(plan.security()),
      plan.status(),
      plan.characteristics(),
      plan.validation(),
      plan.commentRequired(),
      toIso(plan.createdAt()),
      toIso(plan.updatedAt()),
      plan.definitionVersion(),
      plan.flows(),
      plan.details().commentMessage(),
      plan.details().excludedGroups(),
      plan.details().tags(),
      plan.details().selectionRule(),
      plan.details().generalConditions(),
      plan.details().order()
    );
  }

  /**
   * Maps an {@link McpProxyDetail} to its detail DTO.
   *
   * @param detail the detail aggregate
   * @return the detail DTO
   */
  public static McpProxyDetailResponse toDetailDto(McpProxyDetail detail) {
    // The endpoint groups keep their list order. The protocol version becomes its string value.
    // Supported and endpoint protocol versions both become sorted string lists, or null when their
    // set is null.
    return new McpProxyDetailResponse(
    		detail.id(),
    		detail.entityId(),
    		detail.name(),
    		detail.status(),
    		detail.apiVersion(),
    		detail.visibility(),
    		toIso(detail.createdAt()),
    		toIso(detail.updatedAt()),
    		toOwner(detail.primaryOwner()),
    		detail.endpointGroups().stream().map(McpProxyDtoMapper::toEndpointGroup).toList(),
    		detail.description(),
    		detail.contextPath(),
    		detail.serverUrl(),
            protocolVersionValue(detail.protocolVersion()),
            supportedProtocolVersionValues(detail.supportedProtocolVersions()),
            supportedProtocolVersionValues(detail.endpointProtocolVersions()),
    		detail.mode(),
    		detail.fgaEnabled(),
    		detail.mcpUrl());
  }

  /**
   * Maps one endpoint group, including its nested endpoints in list order and its shared
   * configuration as given.
   */
  private static McpProxyEndpointGroupResponse toEndpointGroup(McpProxyEndpointGroup group) {
    // Only the load balancer type is exposed. A group without a load balancer gets a null DTO
    // field instead of an empty one.
    var lb = group.loadBalancer() == null ? null : new McpProxyEndpointGroupResponse.LoadBalancerDto(group.loadBalancer().type());
    return new McpProxyEndpointGroupResponse(
    		group.name(),
    		group.type(),
    		lb,
    		group.endpoints().stream().map(McpProxyDtoMapper::toEndpoint).toList(),
    		group.sharedConfiguration());
  }

  /**
   * Weight, the secondary flag and configuration are copied unchanged.
   */
  private static McpProxyEndpointResponse toEndpoint(McpProxyEndpoint endpoint) {
    return new McpProxyEndpointResponse(
    		endpoint.name(),
    		endpoint.type(),
    		endpoint.weight(),
    		endpoint.secondary(),
    		endpoint.configuration());
  }

  /**
   * A null owner maps to a null owner field.
   */
  private static @Nullable OwnerDto toOwner(@Nullable McpProxyPrimaryOwner owner) {
    return owner == null ? null : new OwnerDto(owner.id(), owner.displayName(), owner.type());
  }

  /**
   * Instant.toString produces ISO-8601 UTC text ending in Z.
   */
  private static @Nullable String toIso(@Nullable Instant instant) {
    return instant == null ? null : instant.toString();
  }

  /**
   * A null version maps to null. Otherwise the version's value string is used.
   */
  private static @Nullable String protocolVersionValue(@Nullable McpProtocolVersion protocolVersion) {
    return protocolVersion == null ? null : protocolVersion.value();
  }

  /**
   * The set's iteration order is unspecified, so the values are sorted to make the output stable.
   */
  private static @Nullable List<String> supportedProtocolVersionValues(
    @Nullable Set<McpProtocolVersion> supportedProtocolVersions
  ) {
    // Values are sorted as strings. For example, a set holding "b" and "a" yields ["a", "b"]. A
    // null set stays null, and an empty set gives an empty list.
    return supportedProtocolVersions == null
      ? null
      : supportedProtocolVersions.stream().map(McpProtocolVersion::value).sorted().toList();
  }
}
