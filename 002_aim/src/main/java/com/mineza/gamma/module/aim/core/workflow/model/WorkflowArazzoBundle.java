/*
 * Carries a workflow's Arazzo text with its source documents and per-step backend auth.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

import java.util.List;

public record WorkflowArazzoBundle(
    String workflowId,
    String arazzoDocument,
    List<WorkflowSourceDocument> sources,
    List<WorkflowBackendAuth> stepAuth
) {}
