package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.scim.model.ScimEntityKind;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.Map;

/**
 * The directory went over the connection's sync limit: either the counts it declares are over the
 * limit, or it grew past the limit during the run before anything was written.
 *
 * <p>Constructed through the named factories so the message always names which check fired.
 */
public class ScimSyncLimitExceededException extends ValidationDomainException {

    /**
     * This does not implement AuthzHttpError, so it has no HTTP status or error code of its own.
     */
    private ScimSyncLimitExceededException(String message) {
        super(message);
    }

    /**
     * Uses the counts the directory reports. Every kind in the map is described together by
     * ScimEntityKind.describe.
     */
    public static ScimSyncLimitExceededException declared(
        Map<ScimEntityKind, Long> counts,
        int limit
    ) {
        return new ScimSyncLimitExceededException(
            "the directory holds " +
            ScimEntityKind.describe(counts) +
            ", over the sync limit of " +
            limit
        );
    }

    /**
     * read holds what was read when the run stopped. The message states that nothing was written,
     * so only use this before any write.
     */
    public static ScimSyncLimitExceededException grewBeforeAnyWrite(
        Map<ScimEntityKind, Long> read,
        int limit
    ) {
        return new ScimSyncLimitExceededException(
            "the directory grew past the sync limit of " +
            limit +
            " during the run, which stopped after reading " +
            ScimEntityKind.describe(read) +
            " and before writing any"
        );
    }
}
