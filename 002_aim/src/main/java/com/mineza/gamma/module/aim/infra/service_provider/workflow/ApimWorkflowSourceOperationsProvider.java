/*
 * Lists the tool names an API yields for workflows. The API's OpenAPI spec is parsed by the MCP
 * tools domain service, and the name of each generated tool definition is collected. An API
 * without a spec gives an empty Optional, while a spec that yields no tools gives an empty set.
 */
package com.mineza.gamma.module.aim.infra.service_provider.workflow;

import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowSourceOperationsPort;
import com.mineza.gamma.module.aim.infra.service_provider.tool.ApimApiOpenApiSpecLookup;

import io.gravitee.apim.core.mcp_tool.domain_service.OpenApiToMcpToolsDomainService;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApimWorkflowSourceOperationsProvider implements WorkflowSourceOperationsPort {

    private final ApimApiOpenApiSpecLookup openApiSpecLookup;
    private final OpenApiToMcpToolsDomainService openApiToMcpToolsDomainService;

    @Override
    public Optional<Set<String>> findOperationIds(String environmentId, String apiId) {
        // Duplicate names collapse into a single entry of the unmodifiable set.
        return openApiSpecLookup
            .findOpenApiSpec(environmentId, apiId)
            .map(spec ->
                openApiToMcpToolsDomainService
                    .parse(spec)
                    .result()
                    .stream()
                    .map(tool -> tool.toolDefinition().name())
                    .collect(Collectors.toUnmodifiableSet())
            );
    }
}
