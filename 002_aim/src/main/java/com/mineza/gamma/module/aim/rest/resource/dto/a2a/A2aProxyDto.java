/*
 * Summary view of one A2A proxy; entityId, contextPath and targetUrl may be null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.mineza.gamma.module.aim.core.a2a.model.A2aStatus;

import org.jspecify.annotations.Nullable;

public record A2aProxyDto(String id, @Nullable String entityId, @Nullable String contextPath,
                          String name, A2aStatus status, @Nullable String targetUrl) {
}
