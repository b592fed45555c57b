/*
 * Runtime-retained annotation for types, holding one required Backend value that can be read
 * through reflection.
 */
package com.mineza.gamma.module.aim.infra.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AimPersistence {
    Backend value();
}
