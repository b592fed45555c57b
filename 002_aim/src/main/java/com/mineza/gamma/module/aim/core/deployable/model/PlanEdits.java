/*
 * Resolves an optional text edit against the stored text. Null keeps the current value, and blank
 * text clears it to null. For example, edited "  " with current "old" gives null.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

/** Rules shared by plan edits. */
public final class PlanEdits {

    private PlanEdits() {}

    /** A null edit keeps the current text, a blank one clears it, any other replaces it. */
    public static @Nullable String text(@Nullable String edited, @Nullable String current) {
        if (edited == null) {
            return current;
        }
        return edited.isBlank() ? null : edited;
    }
}
