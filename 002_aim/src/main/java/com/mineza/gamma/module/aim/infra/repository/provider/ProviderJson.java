/*
 * Supplies the ObjectMapper settings for the JSON each provider is stored as.
 */
package com.mineza.gamma.module.aim.infra.repository.provider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/** The JSON form a provider is stored in (the whole record, its connection typed by {@code type}). */
public final class ProviderJson {

    private ProviderJson() {}

    public static ObjectMapper mapper() {
        // Each call builds a new mapper; java.time values are written as ISO-8601 strings instead
        // of numeric timestamps, and fields Provider does not declare are ignored on read instead
        // of failing it.
        return new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
