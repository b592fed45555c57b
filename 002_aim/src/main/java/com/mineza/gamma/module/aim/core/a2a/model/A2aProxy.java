package com.mineza.gamma.module.aim.core.a2a.model;

import org.jspecify.annotations.Nullable;

/**
 * Agent2Agent proxy summary for a single list entry. Immutable. {@link #fromApim} builds it from
 * APIM data only and leaves {@code entityId}, {@code contextPath} and {@code targetUrl} null.
 */
public record A2aProxy(
  String id,
  @Nullable String entityId,
  @Nullable String contextPath,
  String name,
  A2aStatus status,
  @Nullable String targetUrl
) {
  /**
   * This factory always leaves entityId, contextPath and targetUrl null; callers needing them must
   * use the canonical constructor.
   */
  public static A2aProxy fromApim(String id, String name, A2aStatus status) {
    return new A2aProxy(id, null, null, name, status, null);
  }
}
