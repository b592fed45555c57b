/*
 * Detail payload for a conflict listing studio references. The count is taken from the list size,
 * so the two always agree; for example, three references give count 3. The list must be non-null.
 */
package com.mineza.gamma.module.aim.catalog.rest.error;

import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import java.util.List;

public record StudiosInUseDetails(int count, List<McpServerReferenceChecker.StudioReference> references) {
	public static StudiosInUseDetails of(List<McpServerReferenceChecker.StudioReference> references) {
		return new StudiosInUseDetails(references.size(), references);
	}
}
