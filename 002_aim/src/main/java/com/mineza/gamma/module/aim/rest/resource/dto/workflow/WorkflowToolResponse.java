/*
 * Wire view of a workflow tool, with its drafts, source auth links, status and published MCP tool
 * id. The sourceAuth field reuses the request record, and Jackson writes both timestamps as
 * strings instead of numbers.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record WorkflowToolResponse(
		UUID id,
		String entityId,
		String name,
		String description,
		WorkflowToolStatus status,
		String draftArazzo,
		String graphState,
		List<WorkflowSourceAuthRequest> sourceAuth,
		UUID publishedMcpToolId,
		@JsonFormat(shape = JsonFormat.Shape.STRING) Instant createdAt,
		@JsonFormat(shape = JsonFormat.Shape.STRING) Instant updatedAt) {
}
