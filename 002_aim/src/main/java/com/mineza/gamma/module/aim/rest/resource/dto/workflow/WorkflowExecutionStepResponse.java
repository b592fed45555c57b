/*
 * Outcome of one workflow step: request URL and method, status, response body and headers,
 * outputs, error and duration. statusCode may be null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public record WorkflowExecutionStepResponse(
        String stepId,
        boolean success,
        Integer statusCode,
        String requestUrl,
        String requestMethod,
        JsonNode responseBody,
        Map<String, String> responseHeaders,
        JsonNode outputs,
        String errorMessage,
        long durationMs
) {
}
