/*
 * Primary owner reference: id is required, while displayName and type may be null.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import org.jspecify.annotations.Nullable;

public record McpProxyPrimaryOwner(
  String id,
  @Nullable String displayName,
  @Nullable String type
) {
}
