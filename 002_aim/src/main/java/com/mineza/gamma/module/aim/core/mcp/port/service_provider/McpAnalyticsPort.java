/*
 * Returns McpStats for the given API ids over one time range, in a single call, scoped by the user
 * and the execution context.
 */
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpStats;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;

public interface McpAnalyticsPort {
  Map<String, McpStats> statsByApi(
      ExecutionContext ctx,
      String userId,
      Collection<String> apiIds,
      Instant timeFrom,
      Instant timeTo
  );
}
