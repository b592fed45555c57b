/*
 * Result of publishing a workflow tool: the tool, whether it reached the gateway, and the studios
 * listed in mustBeResavedIn.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import java.util.List;

public record PublishWorkflowToolResponse(
		WorkflowToolResponse tool,
		boolean deployedToGateway,
		List<PublishedInStudioResponse> mustBeResavedIn) {

	public PublishWorkflowToolResponse {
		// A null list becomes empty and any other list is copied as unmodifiable, so the field is
		// never null.
		mustBeResavedIn = mustBeResavedIn == null ? List.of() : List.copyOf(mustBeResavedIn);
	}

	public record PublishedInStudioResponse(String id, String name, String contextPath) {
	}
}
