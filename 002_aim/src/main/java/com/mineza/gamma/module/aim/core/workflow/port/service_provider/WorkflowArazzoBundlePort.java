package com.mineza.gamma.module.aim.core.workflow.port.service_provider;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowArazzoBundle;

import java.util.UUID;

/**
 * Assembles the Arazzo bundle of a workflow tool.
 */
@FunctionalInterface
public interface WorkflowArazzoBundlePort {

    /**
     * Publish discards the returned bundle, so only a failure thrown here stops publishing.
     */
    WorkflowArazzoBundle assemble(String organizationId, String environmentId, UUID workflowToolId);
}
