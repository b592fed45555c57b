package com.mineza.gamma.module.authz.config;

import org.springframework.core.env.Environment;

/**
 * Resolves the optional collection prefix fed to the authorization Mongo adapters
 * and upgraders from {@code management.mongodb.prefix}. Empty when unset.
 */
public final class AuthzMongoPrefix {

    private AuthzMongoPrefix() {}

    public static String of(Environment environment) {
        // Only a missing property is replaced. A set value is passed on as is, without trimming.
        String prefix = environment.getProperty("management.mongodb.prefix");
        return prefix == null ? "" : prefix;
    }
}
