/*
 * Validates entity ids with two precompiled patterns from AuthzEntityIdFormat and one shared
 * length cap.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.domain.AuthzEntityIdFormat;

import java.util.regex.Pattern;

/** Checks entity ids: new ones against the strict rule, stored ones against the stored rule. */
public class AuthzEntityIdValidator {

    /**
     * Compiled once when the class loads and reused by every call.
     */
    private static final Pattern NEW_ID = Pattern.compile(AuthzEntityIdFormat.ENTITY_ID_REGEX);
    private static final Pattern STORED_ID = Pattern.compile(AuthzEntityIdFormat.STORED_ENTITY_ID_REGEX);

    public boolean acceptsNew(String entityId) {
        // Null fails, and the length is checked before the pattern, so an overlong id never
        // reaches the regex.
        return entityId != null && entityId.length() <= AuthzEntityIdFormat.MAX_ENTITY_ID_LENGTH && NEW_ID.matcher(entityId).matches();
    }

    /** True for an id an entity could be stored under, so a lookup by it can succeed. */
    public boolean acceptsStored(String entityId) {
        return entityId != null && entityId.length() <= AuthzEntityIdFormat.MAX_ENTITY_ID_LENGTH && STORED_ID.matcher(entityId).matches();
    }
}
