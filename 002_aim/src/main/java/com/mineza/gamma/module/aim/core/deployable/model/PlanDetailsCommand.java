/*
 * Every accessor defaults to null, so an implementer overrides only the details it carries and the
 * rest read as unchanged.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

/** The plan details a create or edit command may carry; a null value leaves the stored one as it is. */
public interface PlanDetailsCommand {
    default @Nullable String commentMessage() {
        return null;
    }

    /**
     * Null means keep the stored list, while an empty list is a real value that clears it.
     */
    default @Nullable List<String> excludedGroups() {
        return null;
    }

    default @Nullable List<String> tags() {
        return null;
    }

    default @Nullable String selectionRule() {
        return null;
    }
}
