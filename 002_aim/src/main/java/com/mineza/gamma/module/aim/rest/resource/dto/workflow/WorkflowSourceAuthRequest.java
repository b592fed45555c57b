/*
 * Links a workflow source reference to an API entity and an auth profile. Both strings must be
 * non-blank and at most 256 characters, and authProfileId has no constraint.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import static com.mineza.gamma.module.aim.rest.resource.dto.workflow.WorkflowToolColumns.MAX_TEXT_LENGTH;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.UUID;

public record WorkflowSourceAuthRequest(
		@NotBlank @Size(max = MAX_TEXT_LENGTH) String sourceRef,
		@NotBlank @Size(max = MAX_TEXT_LENGTH) String apiEntityId,
		UUID authProfileId) {
}
