/*
 * Assembles the configuration map of a generic oauth2 resource from optional settings, keeping a
 * fixed key order and leaving out any setting that is null.
 */
package com.mineza.gamma.module.aim.infra.service_provider.oauth;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The configuration of a generic {@code oauth2} resource, with the keys the import readers read back. */
public final class GenericOAuth2ResourceConfiguration {

    private GenericOAuth2ResourceConfiguration() {}

    /** Null values are left out. */
    public static Map<String, Object> build(@Nullable String authorizationServerUrl, @Nullable String introspectionEndpoint,
                                            @Nullable String introspectionEndpointMethod, @Nullable String clientId,
                                            @Nullable String clientSecret, @Nullable String userInfoEndpoint) {
        // The LinkedHashMap keeps the insertion order below, so passing only clientId and
        // clientSecret yields a two-entry map with those keys in that order.
        var configuration = new LinkedHashMap<String, Object>();
        putIfPresent(configuration, "authorizationServerUrl", authorizationServerUrl);
        putIfPresent(configuration, "introspectionEndpoint", introspectionEndpoint);
        putIfPresent(configuration, "introspectionEndpointMethod", introspectionEndpointMethod);
        putIfPresent(configuration, "clientId", clientId);
        putIfPresent(configuration, "clientSecret", clientSecret);
        putIfPresent(configuration, "userInfoEndpoint", userInfoEndpoint);
        return configuration;
    }

    /**
     * Only null is skipped; blank strings are still written.
     */
    private static void putIfPresent(Map<String, Object> configuration, String key, @Nullable Object value) {
        if (value != null) {
            configuration.put(key, value);
        }
    }
}
