package com.mineza.gamma.authorization.core.entity.model;

/**
 * Whether an import writes rows that are unchanged or skips them.
 */
public enum UnchangedRows {
    /**
     * Enum.valueOf and name() use these exact names, so renaming a constant breaks lookups by
     * name.
     */
    WRITE,
    SKIP,
}
