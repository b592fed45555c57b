/*
 * Builds the workflow source document for an API by pairing its OpenAPI spec with its HTTP backend
 * base URL. Both lookups run on every call, and if either is absent the result is empty.
 */
package com.mineza.gamma.module.aim.infra.service_provider.workflow;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.ApiHttpBackendLookupPort;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowOpenApiSourcePort;
import com.mineza.gamma.module.aim.infra.service_provider.tool.ApimApiOpenApiSpecLookup;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApimWorkflowOpenApiSourceProvider implements WorkflowOpenApiSourcePort {

    private final ApimApiOpenApiSpecLookup openApiSpecLookup;
    private final ApiHttpBackendLookupPort apiHttpBackendLookupPort;

    @Override
    public Optional<WorkflowSourceDocument> resolve(String organizationId, String environmentId, String sourceRef, String apiId) {
        Optional<String> openApi = openApiSpecLookup.findOpenApiSpec(environmentId, apiId);
        Optional<String> backendBase = apiHttpBackendLookupPort.resolveHttpBackendTarget(environmentId, apiId);
        if (openApi.isEmpty() || backendBase.isEmpty()) {
            return Optional.empty();
        }
        String runtimeBase = normalizeBaseUrl(backendBase.get());
        // sourceRef is passed through unchanged into the document.
        return Optional.of(new WorkflowSourceDocument(sourceRef, apiId, openApi.get(), runtimeBase));
    }

    private static String normalizeBaseUrl(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
