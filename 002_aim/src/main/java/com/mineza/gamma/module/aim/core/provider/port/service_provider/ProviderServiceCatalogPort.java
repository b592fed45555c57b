package com.mineza.gamma.module.aim.core.provider.port.service_provider;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The service catalogue backing the provider services: each entry carries the service id, its
 * request format and, optionally, a default base URL.
 */
@FunctionalInterface
public interface ProviderServiceCatalogPort {

    /** The catalogue entries. */
    List<CatalogService> services();

    /**
     * One service entry.
     *
     * @param defaultBaseUrl the entry's suggested endpoint, if any
     */
    record CatalogService(String id, @Nullable String requestFormat, @Nullable String defaultBaseUrl) {

        /**
         * For entries without a suggested endpoint. defaultBaseUrl is then null, so every reader
         * must handle its absence.
         */
        public CatalogService(String id, @Nullable String requestFormat) {
            this(id, requestFormat, null);
        }
    }
}
