/*
 * A key store described by its type and either a path or inline content, with store and key
 * passwords and separate certificate and key fields for PEM.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

public record KeyStore(
    KeyStoreType type,
    @Nullable String path,
    @Nullable String content,
    @Nullable String password,
    @Nullable String keyPassword,
    @Nullable String certPath,
    @Nullable String certContent,
    @Nullable String keyPath,
    @Nullable String keyContent
) {
    public enum KeyStoreType {
        NONE,
        PEM,
        PKCS12,
        JKS,
    }

    public static KeyStore none() {
        // NONE with every other field null, used where no key store is configured.
        return new KeyStore(KeyStoreType.NONE, null, null, null, null, null, null, null, null);
    }
}
