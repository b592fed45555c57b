/*
 * Reads the management.mongodb.prefix property and returns it, or an empty string when the
 * property is unset, so callers never receive null.
 */
package com.mineza.gamma.module.aim.infra.config.mongo;

import org.springframework.core.env.Environment;

public final class AimMongoPrefix {

    private AimMongoPrefix() {
    }

    public static String of(Environment environment) {
        String p = environment.getProperty("management.mongodb.prefix");
        return p == null ? "" : p;
    }
}
