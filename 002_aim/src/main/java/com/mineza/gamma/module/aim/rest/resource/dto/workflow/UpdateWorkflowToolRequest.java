/*
 * Request body for partially updating a workflow tool. Unlike creation, name has no non-blank
 * rule, though name and entityId stay capped at 256 characters, and status can also be changed
 * here.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import static com.mineza.gamma.module.aim.rest.resource.dto.workflow.WorkflowToolColumns.MAX_TEXT_LENGTH;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.List;

public record UpdateWorkflowToolRequest(
		@Size(max = MAX_TEXT_LENGTH) String name,
		String description,
		@Size(max = MAX_TEXT_LENGTH) String entityId,
		String draftArazzo,
		String graphState,
		List<@Valid WorkflowSourceAuthRequest> sourceAuth,
		WorkflowToolStatus status) {
}
