/*
 * Fetches one MCP resource by environment id and id. It wraps the result in Output, or throws
 * McpResourceNotFoundException when the repository returns an empty Optional.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.use_case;

import com.mineza.gamma.module.aim.core.mcp_resource.exception.McpResourceNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class GetMcpResourceUseCase {

    private final McpResourceRepository mcpResourceRepository;

    public Output execute(Input input) {
        var resource = mcpResourceRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new McpResourceNotFoundException(input.id()));
        return new Output(resource);
    }

    /**
     * Both fields go straight to findById, with no blank or null checks here.
     */
    public record Input(String environmentId, String id) {}

    public record Output(McpResource resource) {}
}
