package com.mineza.gamma.module.aim.core.workflow.port.service_provider;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;

import java.util.Optional;

/**
 * Port for reading the OpenAPI documents that Arazzo source descriptions refer to. Lookups are per
 * organization, environment and source.
 */
public interface WorkflowOpenApiSourcePort {

    /**
     * Fetches the OpenAPI document for a catalog source description.
     */
    Optional<WorkflowSourceDocument> resolve(
            String organizationId,
            String environmentId,
            String sourceName,
            String apiId);
}
