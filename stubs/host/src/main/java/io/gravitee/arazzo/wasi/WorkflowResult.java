// Stand-in for the host's type: io.gravitee.arazzo.wasi.WorkflowResult (the outcome of one workflow run).
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.List;

public record WorkflowResult(String workflowId, boolean success, JsonNode outputs, List<StepResult> stepResults, String errorMessage, long durationMs) {}
