/*
 * Criteria for listing entities. The six-argument constructor and none() fill the fields they
 * leave unset with null, so those fields do not filter.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.domain.AuthzEntityKind;

import java.util.Collection;

/**
 * Entity list filter; a null field does not filter.
 *
 * @param entityIdContains case-insensitive fragment of the entity id
 * @param action           true keeps only actions, false drops them
 */
public record AuthzEntityFilter(
    AuthzEntityKind kind,
    String source,
    String entityIdPrefix,
    String excludeEntityIdPrefix,
    Collection<String> entityIds,
    Boolean active,
    String entityIdContains,
    Boolean action
) {
    /**
     * Leaves entityIdContains and action unset, so neither narrows the list.
     */
    public AuthzEntityFilter(AuthzEntityKind kind, String source, String entityIdPrefix, String excludeEntityIdPrefix, Collection<String> entityIds, Boolean active) {
        this(kind, source, entityIdPrefix, excludeEntityIdPrefix, entityIds, active, null, null);
    }

    /**
     * Every field is null, so every entity matches.
     */
    public static AuthzEntityFilter none() {
        return new AuthzEntityFilter(null, null, null, null, null, null, null, null);
    }
}
