/*
 * Maps a sort string onto one of four sort orders.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import java.util.Optional;

/** Sort orders of the workspace list: {@code name}, {@code -name}, {@code updatedAt}, {@code -updatedAt}. */
public enum AiWorkspaceListSort {
    NAME_ASC,
    NAME_DESC,
    UPDATED_AT_ASC,
    UPDATED_AT_DESC;

    /**
     * Null, blank or unknown input gives empty; "-updatedAt" drops the dash and yields
     * UPDATED_AT_DESC, while "Name" or "--name" match nothing.
     */
    public static Optional<AiWorkspaceListSort> parse(String sortBy) {
        if (sortBy == null || sortBy.isBlank()) {
            return Optional.empty();
        }
        var desc = sortBy.startsWith("-");
        return switch (desc ? sortBy.substring(1) : sortBy) {
            case "name" -> Optional.of(desc ? NAME_DESC : NAME_ASC);
            case "updatedAt" -> Optional.of(desc ? UPDATED_AT_DESC : UPDATED_AT_ASC);
            default -> Optional.empty();
        };
    }
}
