/*
 * Stored workflow tool: draft Arazzo, graph state, source auth bindings, status, and an optional
 * link to a published MCP tool.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

@Builder(toBuilder = true)
public record WorkflowTool(
    UUID id,
    String environmentId,
    String entityId,
    String name,
    String description,
    WorkflowToolStatus status,
    String draftArazzo,
    String graphState,
    List<WorkflowSourceAuth> sourceAuth,
    @Nullable UUID publishedMcpToolId,
    Instant createdAt,
    Instant updatedAt
) {
    /**
     * Runs on every construction, toBuilder copies included: 12:00:00.123456789 becomes
     * 12:00:00.123, and null stays null.
     */
    public WorkflowTool {
        createdAt = toMillis(createdAt);
        updatedAt = toMillis(updatedAt);
    }

    private static @Nullable Instant toMillis(@Nullable Instant instant) {
        return (instant == null) ? null : instant.truncatedTo(ChronoUnit.MILLIS);
    }
}
