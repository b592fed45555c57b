/*
 * A trust store given by a path or by inline content, with an optional password.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record TrustStore(TrustStoreType type, @Nullable String path, @Nullable String content, @Nullable String password) {
    public enum TrustStoreType {
        NONE,
        PEM,
        PKCS12,
        JKS,
    }

    /**
     * Type NONE with every other field null.
     */
    public static TrustStore none() {
        return new TrustStore(TrustStoreType.NONE, null, null, null);
    }
}
