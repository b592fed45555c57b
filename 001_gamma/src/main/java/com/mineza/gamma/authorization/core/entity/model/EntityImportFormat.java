package com.mineza.gamma.authorization.core.entity.model;

/** Input format of an entity import. */
public enum EntityImportFormat {
    /**
     * Enum.valueOf and name() use these exact names, so renaming a constant breaks lookups by
     * name.
     */
    AUTO,
    RAW,
    NATIVE,
}
