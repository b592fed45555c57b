/*
 * A single validation issue: the location path in the draft and its message.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

public record WorkflowValidationIssueResponse(String path, String message) {
}
