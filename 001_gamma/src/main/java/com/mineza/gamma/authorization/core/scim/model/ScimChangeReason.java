package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;

/**
 * Why an entity appears in a sync report's {@code changed} tier.
 */
public enum ScimChangeReason {
    CREATED,
    UPDATED,
    /** The entity is unchanged on its own terms; its membership against the synced parent changed. */
    PARENTS_RECONCILED,
    DEACTIVATED,
    DELETED,
    /** The entity is fully in sync. */
    UNCHANGED;

    /**
     * Reads a persisted reason label, or UPDATED when the label does not name a reason. Lenient, like
     * {@link ScimAuthType#parseOrBearer}.
     */
    public static ScimChangeReason parseOrUpdated(String reason) {
        // Lenient: a label that names no constant reads as UPDATED instead of throwing, so a
        // report can still be read.
        return Enums.parseOr(ScimChangeReason.class, reason, UPDATED);
    }
}
