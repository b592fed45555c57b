/*
 * Origin of a metadata entry, global or API-level. Parsing ignores case after trimming, and null
 * input throws NullPointerException.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.Arrays;
import java.util.Optional;

public enum DeployableMetadataSource {
    GLOBAL,
    API;

    public static Optional<DeployableMetadataSource> parse(String value) {
        return Arrays.stream(values()).filter(v -> v.name().equalsIgnoreCase(value.trim())).findFirst();
    }
}
