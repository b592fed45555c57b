/*
 * Usage totals over a window.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

/** Requests, tokens and cost over a window. */
public record WorkspaceUserUsage(long requests, long tokens, double cost) {
    /**
     * A shared zero value for windows that have no usage.
     */
    public static final WorkspaceUserUsage EMPTY = new WorkspaceUserUsage(0, 0, 0d);
}
