/*
 * Each period stores its length in minutes; MONTH is a fixed 30 days, 43200 minutes, whatever the
 * calendar month.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

/** The window a cost budget applies to. */
public enum BudgetPeriod {
    DAY(24 * 60),
    WEEK(7 * 24 * 60),
    MONTH(30 * 24 * 60);

    private final long minutes;

    BudgetPeriod(long minutes) {
        this.minutes = minutes;
    }

    public long toMinutes() {
        return minutes;
    }
}
