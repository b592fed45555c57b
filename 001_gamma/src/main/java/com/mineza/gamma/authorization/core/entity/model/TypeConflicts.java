package com.mineza.gamma.authorization.core.entity.model;

/**
 * What happens when an imported entity's type differs from the stored entity's.
 */
public enum TypeConflicts {
    /**
     * Enum.valueOf and name() use these exact names, so renaming a constant breaks lookups by
     * name.
     */
    REFUSE,
    SKIP,
}
