package com.mineza.gamma.authorization.rest.dto;

import java.util.List;

/**
 * The schema validator's verdict: whether the document is valid, and if not, why.
 *
 * @param valid  whether the document validated
 * @param errors the validation errors
 */
public record SchemaValidationResponse(boolean valid, List<String> errors) {
}
