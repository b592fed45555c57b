/*
 * Runtime-retained type marker naming the backend a configuration class serves;
 * EdgePersistenceImportSelector reads its value.
 */
package com.mineza.gamma.module.edge.infra.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EdgePersistence {
    Backend value();
}
