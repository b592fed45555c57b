/*
 * Records one entry of a sync report's changed tier. It offers one static factory per
 * ScimChangeReason, each passing its arguments to the canonical constructor unchanged and fixing
 * only the reason, so callers never name the enum value themselves.
 */
package com.mineza.gamma.authorization.core.scim.model;

import org.jspecify.annotations.Nullable;

/**
 * An IdP-originated entity in a sync report's {@code changed} tier. {@code displayName} is
 * descriptive; {@code reason} is the {@link ScimChangeReason} it appears for.
 */
public record ScimChangedEntity(String entityId, ScimEntityKind kind, @Nullable String displayName, ScimChangeReason reason) {

    /**
     * Tags a newly created entity; a null displayName is passed through as is.
     */
    public static ScimChangedEntity created(String entityId, ScimEntityKind kind, @Nullable String displayName) {
        return new ScimChangedEntity(entityId, kind, displayName, ScimChangeReason.CREATED);
    }

    public static ScimChangedEntity updated(String entityId, ScimEntityKind kind, @Nullable String displayName) {
        return new ScimChangedEntity(entityId, kind, displayName, ScimChangeReason.UPDATED);
    }

    /**
     * Used instead of updated when only the parent membership differs, per PARENTS_RECONCILED.
     */
    public static ScimChangedEntity parentsReconciled(String entityId, ScimEntityKind kind, @Nullable String displayName) {
        return new ScimChangedEntity(entityId, kind, displayName, ScimChangeReason.PARENTS_RECONCILED);
    }

    public static ScimChangedEntity unchanged(String entityId, ScimEntityKind kind, @Nullable String displayName) {
        return new ScimChangedEntity(entityId, kind, displayName, ScimChangeReason.UNCHANGED);
    }

    public static ScimChangedEntity deactivated(String entityId, ScimEntityKind kind, @Nullable String displayName) {
        return new ScimChangedEntity(entityId, kind, displayName, ScimChangeReason.DEACTIVATED);
    }

    /**
     * DELETED and DEACTIVATED are distinct reasons, so a report can tell removal and deactivation
     * apart.
     */
    public static ScimChangedEntity deleted(String entityId, ScimEntityKind kind, @Nullable String displayName) {
        return new ScimChangedEntity(entityId, kind, displayName, ScimChangeReason.DELETED);
    }
}
