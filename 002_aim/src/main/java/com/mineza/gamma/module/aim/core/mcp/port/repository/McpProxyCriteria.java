/*
 * Holds the environment, an optional set of ids to restrict to, and a sort order for
 * ApimMcpProxyRepository.search; the shorter constructor falls back to the default sort.
 */
package com.mineza.gamma.module.aim.core.mcp.port.repository;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListSort;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public record McpProxyCriteria(
    String environmentId,
    @Nullable Set<String> ids,
    McpProxyListSort sort
) {
  public McpProxyCriteria(String environmentId, @Nullable Set<String> ids) {
    this(environmentId, ids, McpProxyListSort.defaultSort());
  }
}
