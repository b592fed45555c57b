/*
 * Pairs a source's authentication type with an optional, nullable header name.
 */
package com.mineza.gamma.module.aim.core.source.model;

import org.jspecify.annotations.Nullable;

public record AuthMethod(Type type, @Nullable String headerName) {
    public enum Type {
        NONE,
        API_KEY,
        BEARER,
        SERVICE_ACCOUNT,
    }
}
