/*
 * Runs in three steps: compiling the specification, parsing the input and applying the transform.
 * A RuntimeException in any step becomes an IllegalArgumentException whose message names that
 * step, with the original failure kept as its cause.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import com.bazaarvoice.jolt.Chainr;
import com.bazaarvoice.jolt.JsonUtils;
import com.bazaarvoice.jolt.chainr.ChainrBuilder;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.JoltTransformer;

import org.springframework.stereotype.Component;

/**
 * Applies a JOLT specification to a JSON document with the Bazaarvoice Jolt library. Strings in, strings out, so
 * the library never leaves this file.
 */
@Component
public class BazaarvoiceJoltTransformer implements JoltTransformer {

    @Override
    public String transform(String joltSpecification, String inputJson) {
        final Chainr chainr;
        try {
            // The specification is parsed as a JSON list of chain operations.
            chainr = new ChainrBuilder(JsonUtils.jsonToList(joltSpecification)).build();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid JOLT specification: " + e.getMessage(), e);
        }
        final Object input;
        try {
            // Input such as "  [1,2]" is parsed as a list once leading spaces are trimmed;
            // anything else is parsed as an object.
            input =
                inputJson.trim().startsWith("[") ? JsonUtils.jsonToList(inputJson) : JsonUtils.jsonToMap(inputJson);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Response is not valid JSON: " + e.getMessage(), e);
        }
        try {
            return JsonUtils.toJsonString(chainr.transform(input));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("JOLT transform failed: " + e.getMessage(), e);
        }
    }
}
