/*
 * Duplication request. The version may be null, and FilteredField lists the only parts that can be
 * excluded from the copy: groups, members, pages and plans.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.Set;
import org.jspecify.annotations.Nullable;

/** Duplicates a deployable under a new context path, leaving out the parts named in filteredFields. */
public record DuplicateDeployableCommand(String contextPath, @Nullable String version, Set<FilteredField> filteredFields) {
    public enum FilteredField {
        GROUPS,
        MEMBERS,
        PAGES,
        PLANS,
    }
}
