package com.mineza.gamma.module.aim.core.a2a.model;

import java.time.Instant;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The Gamma-owned metadata record persisted when an A2A proxy is created; the API id is the
 * reference into APIM.
 */
public record A2aProxyGammaRecord(
  String id,
  String entityId,
  String name,
  @Nullable String description,
  String contextPath,
  String targetUrl,
  @Nullable Map<String, Object> upstreamAuth,
  String environmentId,
  String organizationId,
  String createdByUserId,
  Instant createdAt
) {}
