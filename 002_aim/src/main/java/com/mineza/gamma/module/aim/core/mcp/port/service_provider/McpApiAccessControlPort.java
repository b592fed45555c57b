package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

/**
 * These are two separate sets, so being able to access an API does not by itself mean being able
 * to manage it.
 */
public interface McpApiAccessControlPort {

  /** API IDs the user may access. */
  Set<String> findAccessibleApiIds(ExecutionContext ctx, String userId);

  /** API IDs the user may manage. */
  Set<String> findManageableApiIds(ExecutionContext ctx, String userId);
}
