/*
 * Port the core calls to hand a workflow to an execution engine, passing everything the run needs
 * in one Command and getting back a WorkflowExecutionResult.
 */
package com.mineza.gamma.module.aim.core.workflow.port.service_provider;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowExecutionResult;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;

import java.util.List;
import java.util.Map;

/**
 * Runs an Arazzo workflow.
 */
public interface WorkflowArazzoRunnerPort {
    WorkflowExecutionResult execute(Command command);

    /**
     * Auth headers are keyed first by gateway base URL, then by header name to header value.
     */
    record Command(
        String arazzoYaml,
        String workflowId,
        Map<String, Object> inputs,
        List<WorkflowSourceDocument> sources,
        Map<String, Map<String, String>> authHeadersByGatewayBaseUrl
    ) {}
}
