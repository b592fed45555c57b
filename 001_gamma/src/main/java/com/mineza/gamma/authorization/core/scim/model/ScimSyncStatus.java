/*
 * Defines the states a run moves through, with RUNNING as the only non-final one, and turns text
 * into statuses: leniently with a TIMEOUT fallback for one value, or strictly for a list, where
 * any unknown name is rejected.
 */
package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.domain.Enums;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Lifecycle of one run.
 */
public enum ScimSyncStatus {
    RUNNING,
    SUCCESS,
    FAILED,
    TIMEOUT,
    CANCELED;

    public boolean isFinal() {
        return this != RUNNING;
    }

    public static ScimSyncStatus parseOrTimeout(@Nullable String raw) {
        return Enums.parseOr(ScimSyncStatus.class, raw, TIMEOUT);
    }

    /**
     * Parses the names strictly; {@code null} when none are given.
     */
    public static Collection<ScimSyncStatus> parseStatuses(List<String> names) {
        // A null or empty list yields null, which ScimSyncRunFilter.hasStatuses reports as no
        // status narrowing.
        if (names == null || names.isEmpty()) {
            return null;
        }
        return names.stream().map(value -> {
            try {
                // valueOf matches exact, case-sensitive names, so "running" is rejected while
                // "RUNNING" parses.
                return ScimSyncStatus.valueOf(value);
            } catch (IllegalArgumentException unknown) {
                throw new AuthzInvalidArgumentException(
                    "status must be one of " + Arrays.toString(ScimSyncStatus.values()) + ", got '" + value + "'"
                );
            }
        }).toList();
    }
}
