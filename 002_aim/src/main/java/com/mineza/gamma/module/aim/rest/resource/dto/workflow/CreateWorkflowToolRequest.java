/*
 * Request body for creating a workflow tool. When validated, name must be non-blank, name and
 * entityId are capped at 256 characters, and each sourceAuth entry is validated in turn.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import static com.mineza.gamma.module.aim.rest.resource.dto.workflow.WorkflowToolColumns.MAX_TEXT_LENGTH;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

public record CreateWorkflowToolRequest(
		@NotBlank @Size(max = MAX_TEXT_LENGTH) String name,
		String description,
		@Size(max = MAX_TEXT_LENGTH) String entityId,
		String draftArazzo,
		String graphState,
		List<@Valid WorkflowSourceAuthRequest> sourceAuth) {
}
