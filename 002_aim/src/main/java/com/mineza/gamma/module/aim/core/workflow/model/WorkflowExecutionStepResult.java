/*
 * Immutable record of one workflow step's execution: the HTTP request sent, response status, body
 * and headers, extracted outputs, error and duration.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public record WorkflowExecutionStepResult(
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
) {}
