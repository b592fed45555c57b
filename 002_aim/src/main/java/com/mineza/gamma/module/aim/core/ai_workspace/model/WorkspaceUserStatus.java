/*
 * The states a workspace member's subscription can be reported in.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

public enum WorkspaceUserStatus {
    ACTIVE,
    PENDING,
    PAUSED,
    UNKNOWN,
}
