package com.mineza.gamma.module.authz.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an authorization configuration with the persistence {@link Backend} it
 * belongs to. {@link AuthzPersistenceImportSelector} imports only the
 * configurations whose {@link #value} matches the active backend.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuthzPersistence {
    /**
     * Each class names exactly one backend, so one configuration cannot serve both backends.
     */
    Backend value();
}
