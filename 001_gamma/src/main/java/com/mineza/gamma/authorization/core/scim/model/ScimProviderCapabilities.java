package com.mineza.gamma.authorization.core.scim.model;

import org.jspecify.annotations.Nullable;

/**
 * What a SCIM provider advertises about its operations. A capability the provider does not
 * advertise is unknown rather than unsupported, so every flag is tri-state.
 *
 * @param patch              support for PATCH
 * @param bulk               support and limits for bulk operations
 * @param filter             support and limits for filtering
 * @param changePassword     support for changing passwords
 * @param sort               support for sorting
 * @param etag               support for ETags
 */
public record ScimProviderCapabilities(
        ScimPaginationCapabilities.Support patch,
        Bulk bulk,
        Filter filter,
        ScimPaginationCapabilities.Support changePassword,
        ScimPaginationCapabilities.Support sort,
        ScimPaginationCapabilities.Support etag) {

    /** Nothing was advertised — nothing is known, nothing is assumed. */
    public static final ScimProviderCapabilities UNKNOWN = new ScimProviderCapabilities(
            ScimPaginationCapabilities.Support.UNKNOWN,
            new Bulk(ScimPaginationCapabilities.Support.UNKNOWN, null, null),
            new Filter(ScimPaginationCapabilities.Support.UNKNOWN, null),
            ScimPaginationCapabilities.Support.UNKNOWN,
            ScimPaginationCapabilities.Support.UNKNOWN,
            ScimPaginationCapabilities.Support.UNKNOWN);

    /** Bulk support; {@code maxOperations} and {@code maxPayloadSize} only when advertised. */
    public record Bulk(ScimPaginationCapabilities.Support supported, @Nullable Long maxOperations, @Nullable Long maxPayloadSize) {}

    /** Filter support; {@code maxResults} only when advertised. */
    public record Filter(ScimPaginationCapabilities.Support supported, @Nullable Long maxResults) {}
}
