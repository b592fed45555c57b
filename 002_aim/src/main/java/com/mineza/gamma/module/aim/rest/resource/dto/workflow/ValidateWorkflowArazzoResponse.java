/*
 * Validation outcome for a draft: a valid flag plus the issues found.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import java.util.List;

public record ValidateWorkflowArazzoResponse(
		boolean valid,
		List<WorkflowValidationIssueResponse> issues) {
}
