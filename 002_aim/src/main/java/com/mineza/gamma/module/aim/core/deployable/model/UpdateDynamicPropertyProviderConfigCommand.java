/*
 * The input that updates a dynamic property provider: an HTTP call with a method, headers, a body
 * and a cron schedule, plus a Jolt specification and client, proxy and SSL options. Its nested
 * items mirror ProxyOptions, SslOptions, TrustStore and KeyStore. Unlike those records, every enum
 * type and every nested store here may be null, so a reader must supply values where they are
 * absent.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

public record UpdateDynamicPropertyProviderConfigCommand(
    boolean enabled,
    @Nullable String url,
    DynamicPropertyProviderConfig.@Nullable HttpMethod method,
    List<HeaderItem> headers,
    @Nullable String body,
    @Nullable String cronSchedule,
    @Nullable String joltSpecification,
    @Nullable HttpClientOptions httpClientOptions,
    @Nullable ProxyOptionsItem proxy,
    @Nullable SslOptionsItem ssl
) {
    /**
     * Both the header name and the header value may be null.
     */
    public record HeaderItem(@Nullable String name, @Nullable String value) {}

    /**
     * The same fields as ProxyOptions, but type is nullable here.
     */
    public record ProxyOptionsItem(
        boolean enabled,
        boolean useSystemProxy,
        @Nullable String host,
        int port,
        ProxyOptions.@Nullable ProxyType type,
        @Nullable String username,
        @Nullable String password
    ) {}

    /**
     * The trust store and key store may each be missing entirely.
     */
    public record SslOptionsItem(
        boolean trustAll,
        boolean verifyHostname,
        @Nullable TrustStoreItem trustStore,
        @Nullable KeyStoreItem keyStore
    ) {}

    /**
     * The same fields as TrustStore, with a nullable type.
     */
    public record TrustStoreItem(
        TrustStore.@Nullable TrustStoreType type,
        @Nullable String path,
        @Nullable String content,
        @Nullable String password
    ) {}

    /**
     * Covers a key store given by a path or inline content, or by separate certificate and key
     * files or contents. Every field is nullable.
     */
    public record KeyStoreItem(
        KeyStore.@Nullable KeyStoreType type,
        @Nullable String path,
        @Nullable String content,
        @Nullable String password,
        @Nullable String keyPassword,
        @Nullable String certPath,
        @Nullable String certContent,
        @Nullable String keyPath,
        @Nullable String keyContent
    ) {}
}
