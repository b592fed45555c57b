package com.mineza.gamma.module.aim.core.mcp.model;

import io.gravitee.definition.model.v4.flow.Flow;

import java.util.List;

/**
 * Detects the {@code authz-pep} step in MCP flows — the FGA policy.
 */
public final class McpFgaFlows {

 /**
  * Matched exactly and case-sensitively against each step's policy.
  */
 public static final String AUTHZ_PEP_POLICY = "authz-pep";

 private McpFgaFlows() {
 }

 /** True when the flow's request phase runs an {@code authz-pep} step. */
 public static boolean isFga(Flow flow) {
  // A null request phase has no steps; response-phase steps are never checked.
  if (flow.getRequest() == null) {
   return false;
  }
  // Calling equals on the constant tolerates a step whose policy is null.
  return flow.getRequest().stream()
   .anyMatch(step -> AUTHZ_PEP_POLICY.equals(step.getPolicy()));
 }

 /** True when any of the given flows carries an {@code authz-pep} step. */
 public static boolean hasFga(List<Flow> flows) {
  return flows.stream().anyMatch(McpFgaFlows::isFga);
 }

 /** The given flows with every FGA flow removed. */
 public static List<Flow> withoutFga(List<Flow> flows) {
  // Keeps the order of the remaining flows; the result is unmodifiable.
  return flows.stream().filter(flow -> !isFga(flow)).toList();
 }
}
