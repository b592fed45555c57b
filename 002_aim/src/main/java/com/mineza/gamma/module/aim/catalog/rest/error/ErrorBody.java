/*
 * Shapes a catalog error for JSON output.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import com.fasterxml.jackson.annotation.JsonInclude;

/** The JSON body of a catalog error: a machine-readable code, a message and, for some conflicts, details. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ErrorBody(String code, String message, Object details) {
    /**
     * Leaves details null, so the NON_NULL rule drops that field from the JSON.
     */
    public ErrorBody(String code, String message) {
        this(code, message, null);
    }
}
