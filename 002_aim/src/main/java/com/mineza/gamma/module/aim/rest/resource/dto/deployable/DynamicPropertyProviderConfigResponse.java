/*
 * Presents a dynamic property provider's polling configuration and its last run result. from walks
 * the configuration top down, keeps only header names, passes the HTTP client options through as
 * the core type, and delegates proxy and SSL to nested records; the SSL record in turn builds the
 * trust store and key store views. Header values, passwords, key store content and key content are
 * replaced by presence flags or dropped, while trust store content and certificate content are
 * returned as they are.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.KeyStore;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.SslOptions;
import com.mineza.gamma.module.aim.core.deployable.model.TrustStore;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * lastRunAt is serialized as a string; method and lastStatus are nullable enums nested in the core
 * config, and lastError may be null.
 */
public record DynamicPropertyProviderConfigResponse(
        boolean enabled,
        @Nullable String url,
        DynamicPropertyProviderConfig.@Nullable HttpMethod method,
        List<HeaderNameDto> headers,
        @Nullable String body,
        @Nullable String cronSchedule,
        @Nullable String joltSpecification,
        HttpClientOptions httpClientOptions,
        ProxyOptionsResponseDto proxy,
        SslOptionsResponseDto ssl,
        @JsonFormat(shape = JsonFormat.Shape.STRING) @Nullable Instant lastRunAt,
        DynamicPropertyProviderConfig.@Nullable PollStatus lastStatus,
        @Nullable String lastError) {

    /**
     * headers(), proxy(), ssl(), and the trust store and key store inside ssl must all be
     * non-null, since each is dereferenced without a check.
     */
    public static DynamicPropertyProviderConfigResponse from(final DynamicPropertyProviderConfig config) {
        return new DynamicPropertyProviderConfigResponse(
                config.enabled(),
                config.url(),
                config.method(),
                config.headers().stream().map(h -> new HeaderNameDto(h.name())).toList(),
                config.body(),
                config.cronSchedule(),
                config.joltSpecification(),
                config.httpClientOptions(),
                ProxyOptionsResponseDto.from(config.proxy()),
                SslOptionsResponseDto.from(config.ssl()),
                config.lastRunAt(),
                config.lastStatus(),
                config.lastError()
        );
    }

    /**
     * Only the header name is kept; its value never reaches the response.
     */
    public record HeaderNameDto(String name) {
    }

    /**
     * Proxy view that reports whether a password is set instead of returning it; host and username
     * may be null.
     */
    public record ProxyOptionsResponseDto(
            boolean enabled,
            boolean useSystemProxy,
            @Nullable String host,
            int port,
            ProxyOptions.ProxyType type,
            @Nullable String username,
            boolean hasPassword) {

        /**
         * hasPassword is true only for a non-null password with at least one non-whitespace
         * character: null, "" and "  " all give false.
         */
        static ProxyOptionsResponseDto from(final ProxyOptions proxy) {
            return new ProxyOptionsResponseDto(
                    proxy.enabled(),
                    proxy.useSystemProxy(),
                    proxy.host(),
                    proxy.port(),
                    proxy.type(),
                    proxy.username(),
                    proxy.password() != null && !proxy.password().isBlank()
            );
        }
    }

    /**
     * Trust store view: type, path and content are returned, while the password is reduced to a
     * flag.
     */
    public record TrustStoreResponseDto(
            TrustStore.TrustStoreType type,
            @Nullable String path,
            @Nullable String content,
            boolean hasPassword) {

        /**
         * hasPassword applies the same non-null, non-blank test as the proxy view.
         */
        static TrustStoreResponseDto from(final TrustStore trustStore) {
            return new TrustStoreResponseDto(
                    trustStore.type(),
                    trustStore.path(),
                    trustStore.content(),
                    trustStore.password() != null && !trustStore.password().isBlank()
            );
        }
    }

    /**
     * Key store view: store content, key content and both passwords become flags, while the path,
     * certificate path, certificate content and key path are returned.
     */
    public record KeyStoreResponseDto(
            KeyStore.KeyStoreType type,
            @Nullable String path,
            boolean hasContent,
            boolean hasPassword,
            boolean hasKeyPassword,
            @Nullable String certPath,
            @Nullable String certContent,
            @Nullable String keyPath,
            boolean hasKeyContent) {

        /**
         * Each has-flag uses the same null-or-blank test, so a key password of "" gives
         * hasKeyPassword false. Argument order must follow the record's mixed sequence of paths
         * and flags, because adjacent booleans would swap silently.
         */
        static KeyStoreResponseDto from(final KeyStore keyStore) {
            return new KeyStoreResponseDto(
                    keyStore.type(),
                    keyStore.path(),
                    keyStore.content() != null && !keyStore.content().isBlank(),
                    keyStore.password() != null && !keyStore.password().isBlank(),
                    keyStore.keyPassword() != null && !keyStore.keyPassword().isBlank(),
                    keyStore.certPath(),
                    keyStore.certContent(),
                    keyStore.keyPath(),
                    keyStore.keyContent() != null && !keyStore.keyContent().isBlank()
            );
        }
    }

    /**
     * SSL view that combines the trust-all and hostname-verification flags with the trust store
     * and key store views.
     */
    public record SslOptionsResponseDto(
            boolean trustAll,
            boolean verifyHostname,
            TrustStoreResponseDto trustStore,
            KeyStoreResponseDto keyStore) {

        /**
         * Delegates to the nested views, so ssl.trustStore() and ssl.keyStore() must both be
         * non-null.
         */
        static SslOptionsResponseDto from(final SslOptions ssl) {
            return new SslOptionsResponseDto(
                    ssl.trustAll(),
                    ssl.verifyHostname(),
                    TrustStoreResponseDto.from(ssl.trustStore()),
                    KeyStoreResponseDto.from(ssl.keyStore())
            );
        }
    }
}
