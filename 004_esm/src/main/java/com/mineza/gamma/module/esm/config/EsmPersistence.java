package com.mineza.gamma.module.esm.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a persistence component (configuration, feature repository, …) with the
 * management-repository {@link Backend} it targets. {@link EsmPersistenceImportSelector} imports
 * only the components matching the backend detected from the management repository type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EsmPersistence {
    /**
     * Only components whose value equals the detected backend are imported, so each component
     * serves exactly one backend.
     */
    Backend value();
}
