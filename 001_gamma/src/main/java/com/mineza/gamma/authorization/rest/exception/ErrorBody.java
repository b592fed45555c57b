/*
 * JSON error payload: a code in error plus an optional message.
 */
package com.mineza.gamma.authorization.rest.exception;

import io.swagger.v3.oas.annotations.media.Schema;

public record ErrorBody(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String error,
    String message
) {}
