package com.mineza.gamma.authorization.core.scim.model;

import jakarta.validation.constraints.NotNull;

/**
 * Which entity kind a run is currently walking and how far through it: the total to process and
 * the number processed so far.
 */
public record ScimSyncPhase(@NotNull ScimEntityKind kind, long total, long processed) {

    /**
     * Declared so the accessor carries NotNull. Nothing here bounds processed by total.
     */
    public @NotNull ScimEntityKind kind() {
        return kind;
    }
}
