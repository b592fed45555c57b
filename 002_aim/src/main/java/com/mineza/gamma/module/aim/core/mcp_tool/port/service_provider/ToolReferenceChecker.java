package com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider;

import java.util.List;

/**
 * Output port for the delete guard: reverse lookup of proxies referencing a tool.
 */
public interface ToolReferenceChecker {

  /**
   * Find proxies (APIM APIs) that reference the tool.
   *
   * @param environmentId Environment scope.
   * @param toolId        Tool to look up references for.
   * @return list of referencing proxies; empty when none.
   */
  List<ToolReference> findReferencingProxies(String environmentId, String toolId);

  /**
   * Reference to a proxy that uses a tool.
   *
   * @param id         Proxy identifier (APIM API id).
   * @param name       Human-readable proxy name.
   * @param contextPath API context path.
   */
  record ToolReference(String id, String name, String contextPath) {
  }
}
