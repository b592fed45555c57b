/*
 * Holds a new target URL, which must be non-blank, plus optional upstream authentication settings
 * as a free-form map.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record UpdateA2aProxyConnectionRequest(@NotBlank String targetUrl,
                                              @Nullable Map<String, Object> upstreamAuth) {
}
