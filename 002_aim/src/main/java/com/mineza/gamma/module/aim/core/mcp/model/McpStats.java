package com.mineza.gamma.module.aim.core.mcp.model;

/** Gateway stats for an MCP proxy. */
public record McpStats(long requests, double errorRate, long p95LatencyMs) {

  /**
   * Zero requests, zero error rate and zero latency, for a proxy with no stats.
   */
  public static final McpStats EMPTY = new McpStats(0, 0.0, 0);
}
