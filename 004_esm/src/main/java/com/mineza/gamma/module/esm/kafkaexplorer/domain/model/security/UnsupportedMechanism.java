/*
 * Keeps a mechanism of an unrecognized type: the type plus every other JSON property, so it can be
 * written back out with the same fields. ConnectionSecurity.validate rejects it, and redacted()
 * rebuilds it from the type only, dropping those properties.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A holder for a mechanism this build cannot act on, keeping its type and any other properties.
 * Validation rejects it — see {@link ConnectionSecurity#validate}.
 */
public final class UnsupportedMechanism implements SaslMechanism {

    private final String type;
    /**
     * Filled by the any-setter while deserializing and written back flat by the any-getter;
     * LinkedHashMap keeps the properties in arrival order.
     */
    private final Map<String, Object> details = new LinkedHashMap<>();

    @JsonCreator
    public UnsupportedMechanism(@JsonProperty("type") String type) {
        this.type = type;
    }

    @Override
    @JsonProperty
    public String type() {
        return type;
    }

    @JsonAnySetter
    void put(String key, Object value) {
        details.put(key, value);
    }

    @JsonAnyGetter
    Map<String, Object> details() {
        return details;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal only when both type and details match.
        return o instanceof UnsupportedMechanism other && Objects.equals(type, other.type) && Objects.equals(details, other.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, details);
    }

    @Override
    public String toString() {
        // Prints only the type, leaving details out of the string.
        return "UnsupportedMechanism[type=" + type + "]";
    }
}
