/*
 * Carries the request body that replaces a deployable's dynamic property provider settings and
 * turns it into the core update command. toCommand works from the top down: it maps headers one by
 * one, and the optional proxy and SSL parts convert themselves through their own toCommandItem.
 * SSL in turn converts its optional trust store and key store. A nested part that is absent stays
 * null in the command rather than getting a default, and the HTTP client options are passed on as
 * the model type without conversion.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.KeyStore;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.TrustStore;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDynamicPropertyProviderConfigCommand;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The booleans and the proxy port are primitives, so they cannot be null; under Jackson's default
 * settings, leaving them out of the body gives false or 0.
 */
public record UpdateDynamicPropertyProviderConfigRequest(
        boolean enabled,
        @Nullable String url,
        DynamicPropertyProviderConfig.@Nullable HttpMethod method,
        @NotNull List<HeaderItemDto> headers,
        @Nullable String body,
        @Nullable String cronSchedule,
        @Nullable String joltSpecification,
        @Nullable HttpClientOptions httpClientOptions,
        @Nullable ProxyOptionsItemDto proxy,
        @Nullable SslOptionsItemDto ssl
) {
    /**
     * Name and value may both be null and are copied into the command header unchanged.
     */
    public record HeaderItemDto(@Nullable String name, @Nullable String value) { }

    public record ProxyOptionsItemDto(
            boolean enabled,
            boolean useSystemProxy,
            @Nullable String host,
            int port,
            ProxyOptions.@Nullable ProxyType type,
            @Nullable String username,
            @Nullable String password
    ) {
        /**
         * Passes the fields by position, and host, username and password are all Strings, so
         * swapping two of them here would still compile.
         */
        UpdateDynamicPropertyProviderConfigCommand.ProxyOptionsItem toCommandItem() {
            return new UpdateDynamicPropertyProviderConfigCommand.ProxyOptionsItem(
                    enabled, useSystemProxy, host, port, type, username, password
            );
        }
    }

    public record TrustStoreItemDto(
            TrustStore.@Nullable TrustStoreType type,
            @Nullable String path,
            @Nullable String content,
            @Nullable String password
    ) {
        UpdateDynamicPropertyProviderConfigCommand.TrustStoreItem toCommandItem() {
            return new UpdateDynamicPropertyProviderConfigCommand.TrustStoreItem(
                    type, path, content, password
            );
        }
    }

    public record KeyStoreItemDto(
            KeyStore.@Nullable KeyStoreType type,
            @Nullable String path,
            @Nullable String content,
            @Nullable String password,
            @Nullable String keyPassword,
            @Nullable String certPath,
            @Nullable String certContent,
            @Nullable String keyPath,
            @Nullable String keyContent
    ) {
        /**
         * Passes nine fields by position, and eight of them are Strings, so a swapped argument
         * compiles and quietly puts a path or secret in the wrong slot.
         */
        UpdateDynamicPropertyProviderConfigCommand.KeyStoreItem toCommandItem() {
            return new UpdateDynamicPropertyProviderConfigCommand.KeyStoreItem(
                    type, path, content, password, keyPassword, certPath, certContent, keyPath, keyContent
            );
        }
    }

    public record SslOptionsItemDto(
            boolean trustAll,
            boolean verifyHostname,
            @Nullable TrustStoreItemDto trustStore,
            @Nullable KeyStoreItemDto keyStore
    ) {
        /**
         * Converts each store only when it is present: for example, a body with a trust store and
         * no key store gives an SslOptionsItem that holds a converted TrustStoreItem and null for
         * the key store.
         */
        UpdateDynamicPropertyProviderConfigCommand.SslOptionsItem toCommandItem() {
            return new UpdateDynamicPropertyProviderConfigCommand.SslOptionsItem(
                    trustAll, verifyHostname,
                    trustStore == null ? null : trustStore.toCommandItem(),
                    keyStore == null ? null : keyStore.toCommandItem()
            );
        }
    }

    public UpdateDynamicPropertyProviderConfigCommand toCommand() {
        return new UpdateDynamicPropertyProviderConfigCommand(
                enabled, url, method,
                headers.stream()
                        .map(item -> new UpdateDynamicPropertyProviderConfigCommand.HeaderItem(item.name(), item.value()))
                        .toList(),
                body, cronSchedule, joltSpecification, httpClientOptions,
                proxy == null ? null : proxy.toCommandItem(),
                ssl == null ? null : ssl.toCommandItem()
        );
    }
}
