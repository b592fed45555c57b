package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowArazzoBundle;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** A backend behind an MCP Studio proxy. */
public interface McpStudioBackend {

  String name();

  UUID catalogSourceId();

  String serverUrl();

  /** Upstream MCP protocol version, or {@code null} when none is known. */
  @Nullable McpProtocolVersion protocolVersion();

  /**
   * Every MCP protocol version the backend can negotiate. Defaults to the
   * single {@link #protocolVersion()}, or an empty set when that is {@code null}.
   */
  default Set<McpProtocolVersion> protocolVersions() {
    var version = protocolVersion();
    // Set.of yields an immutable set. Implementations may override this to report more versions
    // than protocolVersion.
    return version == null ? Set.of() : Set.of(version);
  }

  @Nullable McpUpstreamAuth upstreamAuth();

  McpStudioBackendKind kind();

  /** Workflow tools only: the compiled Arazzo bundle. */
  default @Nullable WorkflowArazzoBundle workflowBundle() {
    // Backends that are not workflows keep this null default.
    return null;
  }

  /** Declared handler ref of a workflow tool. */
  default @Nullable String declaredRef() {
    // Null unless a workflow tool declares a handler ref.
    return null;
  }

  /** Shared entity configuration. */
  default @Nullable Map<String, Object> sharedConfiguration() {
    // Null when the backend has no shared entity configuration.
    return null;
  }
}
