package com.mineza.gamma.authorization.core.entity.model;

/**
 * How an import treats entities owned by another source.
 */
public enum SourceOwnership {
    /**
     * Enum.valueOf and name() use these exact names, so renaming a constant breaks lookups by
     * name.
     */
    ADOPT,
    RESPECT,
}
