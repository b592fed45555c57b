/*
 * Lists the JSON property names of a record's components. It reads a non-empty @JsonProperty value
 * from the accessor first, then from the component, and otherwise uses the component name.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** The JSON keys of a plan security configuration record. */
public final class SecurityConfigurationKeys {

    private SecurityConfigurationKeys() {}

    public static Set<String> of(Class<? extends Record> configuration) {
        var keys = new LinkedHashSet<String>();
        Arrays.stream(configuration.getRecordComponents()).map(SecurityConfigurationKeys::key).forEach(keys::add);
        // Set.copyOf returns an unmodifiable set whose iteration order is unspecified. The
        // insertion order of the LinkedHashSet is therefore not kept, and duplicate names collapse
        // to one.
        return Set.copyOf(keys);
    }

    private static String key(RecordComponent component) {
        var property = component.getAccessor().getAnnotation(JsonProperty.class);
        if (property == null) {
            property = component.getAnnotation(JsonProperty.class);
        }
        // An empty @JsonProperty value falls back to the name. For example, a component apiKey
        // annotated @JsonProperty("api_key") gives "api_key", and one with @JsonProperty("") gives
        // "apiKey".
        return property != null && !property.value().isEmpty() ? property.value() : component.getName();
    }
}
