package com.mineza.gamma.module.aim.core.workflow.port.service_provider;

/**
 * Provides the managed {@code aim.workflow} source of an environment.
 */
public interface AimWorkflowSourceWriter {

    /**
     * Kind of the managed source that each environment keeps for its workflow tools.
     */
    String AIM_WORKFLOW_SOURCE_KIND = "aim.workflow";

    record AimWorkflowSource(String sourceId, String sourceKind) {}

    /**
     * Returns the environment's {@code aim.workflow} source, creating it if missing.
     */
    AimWorkflowSource resolveOrCreate(String environmentId, String organizationId);
}
