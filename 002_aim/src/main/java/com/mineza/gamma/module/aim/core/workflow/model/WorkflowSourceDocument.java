/*
 * One source's OpenAPI text and gateway base URL, keyed by source name.
 */
package com.mineza.gamma.module.aim.core.workflow.model;

public record WorkflowSourceDocument(
    String sourceRef,
    String apiId,
    String openApiContent,
    String gatewayBaseUrl
) {}
