/*
 * Request body holding named input values for a workflow tool run.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.workflow;

import java.util.Map;

public record ExecuteWorkflowToolRequest(
        Map<String, Object> inputs
) {
}
