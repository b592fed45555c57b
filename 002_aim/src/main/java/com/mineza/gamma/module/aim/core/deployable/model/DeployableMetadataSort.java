/*
 * Sort fields for metadata listings, parsed from text.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.Arrays;
import java.util.Optional;

public enum DeployableMetadataSort {
    KEY,
    NAME,
    FORMAT,
    VALUE;

    public static Optional<DeployableMetadataSort> parse(String value) {
        // Matching ignores case after trimming, an unknown name gives empty, and a null value
        // throws NullPointerException.
        return Arrays.stream(values()).filter(v -> v.name().equalsIgnoreCase(value.trim())).findFirst();
    }
}
