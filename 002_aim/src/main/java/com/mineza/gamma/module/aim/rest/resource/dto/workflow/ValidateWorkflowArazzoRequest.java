/*
 * Asks for a draft Arazzo document to be checked; the draft must be non-blank.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import jakarta.validation.constraints.NotBlank;

public record ValidateWorkflowArazzoRequest(@NotBlank String draftArazzo) {
}
