/*
 * Carries the request count, the error rate and the 95th-percentile latency in milliseconds.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.mcp;

public record McpProxyStatsResponse(long requests, double errorRate, long p95LatencyMs) {}
