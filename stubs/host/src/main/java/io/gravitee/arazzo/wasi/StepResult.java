// Stand-in for the host's type: io.gravitee.arazzo.wasi.StepResult (the outcome of one workflow step).
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.Map;

public record StepResult(String stepId, boolean success, Integer statusCode, String requestUrl, String requestMethod,
    JsonNode responseBody, Map<String, String> responseHeaders, JsonNode outputs, String errorMessage, long durationMs) {}
