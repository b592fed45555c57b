package com.mineza.gamma.module.aim.rest.resource.dto;

/** Aggregated stats of an LLM-proxy. */
public record LlmProxyStatsResponse(long requests, double cost, double errorRate, long p95LatencyMs) {}
