package com.mineza.gamma.authorization.core.scim.model;

import org.jspecify.annotations.Nullable;

/**
 * A user resource excluded from the import, with the {@link ScimSkipReason} it was skipped for.
 * An inactive user carries no {@code entityId}; only a user owned by another source carries an
 * {@code ownerSource}.
 *
 * @param scimId     the SCIM id as the provider sent it
 * @param entityId   the entity id the user maps to, or null when there is none
 * @param reason     why the user was skipped
 * @param ownerSource for {@link ScimSkipReason#OWNED_BY_OTHER_SOURCE} only — what holds the id
 */
public record ScimSkippedUser(
        String scimId,
        @Nullable String entityId,
        ScimSkipReason reason,
        @Nullable String ownerSource) {

    /**
     * This is the only factory that leaves entityId null.
     */
    public static ScimSkippedUser inactive(String scimId) {
        return new ScimSkippedUser(scimId, null, ScimSkipReason.INACTIVE, null);
    }

    /**
     * The canonical constructor does not check the reason against entityId or ownerSource. Only
     * these factories keep the pairings described above.
     */
    public static ScimSkippedUser invalidId(String scimId, String entityId) {
        return new ScimSkippedUser(scimId, entityId, ScimSkipReason.INVALID_ID, null);
    }

    public static ScimSkippedUser duplicateId(String scimId, String entityId) {
        return new ScimSkippedUser(scimId, entityId, ScimSkipReason.DUPLICATE_ID, null);
    }

    public static ScimSkippedUser typeConflict(String scimId, String entityId) {
        return new ScimSkippedUser(scimId, entityId, ScimSkipReason.TYPE_CONFLICT, null);
    }

    /**
     * This is the only factory that sets ownerSource.
     */
    public static ScimSkippedUser ownedByOtherSource(String scimId, String entityId, String ownerSource) {
        return new ScimSkippedUser(scimId, entityId, ScimSkipReason.OWNED_BY_OTHER_SOURCE, ownerSource);
    }

    public static ScimSkippedUser cycle(String scimId, String entityId) {
        return new ScimSkippedUser(scimId, entityId, ScimSkipReason.CYCLE, null);
    }
}
