/*
 * Lifecycle states of a workflow tool: draft, active or archived.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

public enum WorkflowToolStatus {
    DRAFT,
    ACTIVE,
    ARCHIVED,
}
