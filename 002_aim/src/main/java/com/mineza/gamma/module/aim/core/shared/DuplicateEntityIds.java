/*
 * Picks the first entity id not yet taken by trying a fixed sequence of candidates, with a cap on
 * how many are tried.
 */
package com.mineza.gamma.module.aim.core.shared;

import java.util.function.IntFunction;
import java.util.function.Predicate;

public final class DuplicateEntityIds {

    public static final int MAX_INSERT_RETRIES = 5;

    private static final int MAX_SUFFIX = 10_000;
    private static final int MAX_ADOPTED_SUFFIX = 100;

    private DuplicateEntityIds() {}

    public static String nextAvailable(String base, Predicate<String> exists) {
        return firstFree(base, rank -> rank == 1 ? base + "-copy" : base + "-copy-" + rank, MAX_SUFFIX, exists);
    }

    public static String nextAdoptable(String base, Predicate<String> exists) {
        return firstFree(base, rank -> rank == 1 ? base : base + "-adopted-" + rank, MAX_ADOPTED_SUFFIX, exists);
    }

    private static String firstFree(String base, IntFunction<String> candidateAt, int maxSuffix, Predicate<String> exists) {
        var candidate = candidateAt.apply(1);
        // Rank 1 is tried first, so nextAvailable("a") with "a-copy" taken returns "a-copy-2".
        // With maxSuffix 100, ranks 1 to 100 are tried, and the exception fires when rank 100 is
        // also taken.
        for (var rank = 2; exists.test(candidate); rank++) {
            if (rank > maxSuffix) {
                throw new IllegalStateException("No free entityId for '" + base + "' after " + maxSuffix + " attempts.");
            }
            candidate = candidateAt.apply(rank);
        }
        return candidate;
    }
}
