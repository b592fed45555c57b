/*
 * Compares BigDecimal amounts for equality while tolerating null and ignoring scale.
 */
package com.mineza.gamma.module.aim.core.shared;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

public final class Amounts {

    private Amounts() {}

    public static boolean same(@Nullable BigDecimal amount, @Nullable BigDecimal other) {
        if (amount == other) {
            return true;
        }
        if (amount == null || other == null) {
            // one null, the other not: different
            return false;
        }
        // compareTo is used rather than equals, so 1.0 and 1.00 count as the same amount.
        return amount.compareTo(other) == 0;
    }
}
