/*
 * Declares the single paged search over MCP proxies, taking caller context, an admin flag, the
 * user id, page coordinates and a criteria record.
 */
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

/** Paged search port for MCP proxies. */
public interface McpProxySearchPort {
    Page<McpProxy> search(
        ExecutionContext executionContext,
        boolean isAdmin,
        String userId,
        int page,
        int size,
        McpProxySearchCriteria criteria
    );
}
