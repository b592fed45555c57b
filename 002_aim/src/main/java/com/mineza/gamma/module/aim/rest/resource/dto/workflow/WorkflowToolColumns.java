package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

/**
 * Shared text length bound for workflow DTOs, so over-long input is rejected
 * by validation.
 */
final class WorkflowToolColumns {

	static final int MAX_TEXT_LENGTH = 256;

	private WorkflowToolColumns() {
		// constants holder
	}
}
