/*
 * Checks a batch of paths for an optional API id, where each path has an optional host and an
 * override flag, and returns ok together with an optional reason.
 */
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface McpProxyPathVerifierPort {

  Result verify(@Nullable String apiId, List<PathToVerify> pathsToVerify);

  record PathToVerify(
      String path,
      @Nullable String host,
      boolean overrideAccess
  ) {}

  record Result(boolean ok, @Nullable String reason) {}
}
