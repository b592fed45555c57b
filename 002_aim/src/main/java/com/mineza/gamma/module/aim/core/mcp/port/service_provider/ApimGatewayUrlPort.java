package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

/** Resolves the default gateway HTTP URL. */
public interface ApimGatewayUrlPort {
  /** Returns the default HTTP gateway URL. */
  String resolveDefaultHttpGatewayUrl(ExecutionContext ctx);
}
