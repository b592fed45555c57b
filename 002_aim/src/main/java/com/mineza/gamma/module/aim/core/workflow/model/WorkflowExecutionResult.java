/*
 * Immutable outcome of running one workflow: success flag, JSON outputs, per-step results, error
 * message and elapsed milliseconds.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public record WorkflowExecutionResult(
    String workflowId,
    boolean success,
    JsonNode outputs,
    List<WorkflowExecutionStepResult> steps,
    String errorMessage,
    long durationMs
) {}
