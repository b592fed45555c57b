/*
 * Response body for a workflow tool run: success flag, outputs, per-step results, error message
 * and duration in milliseconds.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public record ExecuteWorkflowToolResponse(
        String workflowId,
        boolean success,
        JsonNode outputs,
        List<WorkflowExecutionStepResponse> steps,
        String errorMessage,
        long durationMs
) {
}
