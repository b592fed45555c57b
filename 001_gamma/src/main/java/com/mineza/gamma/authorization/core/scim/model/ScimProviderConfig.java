package com.mineza.gamma.authorization.core.scim.model;

import java.util.List;

/**
 * A provider's advertised ServiceProviderConfig, reduced to authentication schemes, filtering
 * and pagination capabilities.
 *
 * @param authenticationSchemes the provider's advertised auth schemes, in the order it lists them
 * @param filterSupported       the provider accepts the {@code filter} query parameter
 * @param filterMaxResults      the provider's advertised {@code filter.maxResults}
 * @param pagination            the pagination capabilities the provider advertised
 */
public record ScimProviderConfig(List<AuthenticationScheme> authenticationSchemes,
        boolean filterSupported, long filterMaxResults, ScimPaginationCapabilities pagination) {

    /** Absorbs a null scheme list into empty and null pagination into unknown. */
    public ScimProviderConfig {
        // List.copyOf detaches the list from the caller's and throws if any scheme is null.
        authenticationSchemes = authenticationSchemes == null
                ? List.of()
                : List.copyOf(authenticationSchemes);
        // A null pagination becomes UNKNOWN, so effectiveMethod then picks INDEX. filterMaxResults
        // is a primitive and has no absent state.
        pagination = pagination == null ? ScimPaginationCapabilities.UNKNOWN : pagination;
    }

    /**
     * One advertised authentication scheme: its {@code type}, its human-readable {@code name},
     * and whether it is the provider's {@code primary} scheme.
     */
    public record AuthenticationScheme(String type, String name, boolean primary) {}
}
