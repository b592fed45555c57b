/*
 * Describes the whole desired state of a proxy, plans and flows included, for an upsert that never
 * deploys. Whether studio is set decides the mode: STUDIO when present, PROXY when null. Compact
 * constructors turn null flow lists and studio lists into empty ones and copy non-null ones. The
 * withFlows methods return new instances, because records can't be changed in place.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Upsert of an MCP proxy with its plans and flows; never deploys. */
public record UpsertMcpProxyCommand(
  String id,
  String entityId,
  String name,
  @Nullable String description,
  String contextPath,
  @Nullable String serverUrl,
  @Nullable Map<String, Object> upstreamAuth,
  List<McpIdentityProvider> identityProviders,
  List<UpsertPlan> plans,
  McpProxyLifecycleState state,
  @Nullable FlowExecution flowExecution,
  List<Flow> flows,
  // Studio material; null for a plain proxy.
  @Nullable UpsertStudio studio
) implements CreateMcpProxyCommand {

  public UpsertMcpProxyCommand {
    // Only flows is normalized here. plans and identityProviders are stored as given.
    flows = flows == null ? List.of() : List.copyOf(flows);
  }

  @Override
  public McpProxyMode mode() {
    return studio != null ? McpProxyMode.STUDIO : McpProxyMode.PROXY;
  }

  @Override
  public McpProtocolVersion protocolVersion() {
    // Every upsert reports the inherited DEFAULT_PROTOCOL_VERSION, whatever its servers use.
    return DEFAULT_PROTOCOL_VERSION;
  }

  @Override
  public boolean deploy() {
    return false;
  }

  /** Studio tool selections and upstream auth. */
  public record UpsertStudio(List<ToolSelection> tools, List<UpstreamAuthSelection> upstreamAuth, boolean enableFGA) {
    public UpsertStudio {
      tools = tools == null ? List.of() : List.copyOf(tools);
      upstreamAuth = upstreamAuth == null ? List.of() : List.copyOf(upstreamAuth);
    }

    /**
     * @param alias the public name of the tool, or {@code null}
     */
    public record ToolSelection(String serverRef, String serverId, String tool, @Nullable String alias) {}

    public record UpstreamAuthSelection(String serverRef, String serverId, @Nullable McpUpstreamAuth auth) {}
  }

  public record UpsertPlan(String name, McpProxyPlanSecurity security, List<Flow> flows) implements CreateMcpProxyPlanCommand {

    public UpsertPlan {
      flows = flows == null ? List.of() : List.copyOf(flows);
    }

    /**
     * Shorthand for a plan with no flows.
     */
    public UpsertPlan(String name, McpProxyPlanSecurity security) {
      this(name, security, List.of());
    }

    /**
     * Returns a copy with the given flows. Because the compact constructor runs again, a null list
     * yields no flows.
     */
    public UpsertPlan withFlows(List<Flow> sanitized) {
      return new UpsertPlan(name, security, sanitized);
    }
  }

  /**
   * Rebuilds the command with new API-level flows and plans and keeps every other component.
   * plansWithFlows is copied explicitly, and List.copyOf throws on a null list. apiFlows instead
   * becomes empty when null, through the compact constructor.
   */
  public UpsertMcpProxyCommand withFlows(List<Flow> apiFlows, List<UpsertPlan> plansWithFlows) {
    return new UpsertMcpProxyCommand(
      id,
      entityId,
      name,
      description,
      contextPath,
      serverUrl,
      upstreamAuth,
      identityProviders,
      List.copyOf(plansWithFlows),
      state,
      flowExecution,
      apiFlows,
      studio
    );
  }
}
