package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.definition.model.v4.flow.Flow;

import java.util.List;

/** Validates the flows of an MCP Proxy. */
public interface McpFlowValidationPort {
  /**
   * Continue with sanitized rather than the input flows. issues can be non-empty even when flows
   * are returned.
   */
  record Result(List<Flow> sanitized, List<ValidationIssue> issues) {}

  /** Validates {@code flows} and returns the sanitized flows together with the issues found. */
  Result validate(List<Flow> flows);
}
