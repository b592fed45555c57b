/*
 * Deletes an MCP resource only after confirming it exists in the environment and that no studio
 * serves it. Otherwise it throws a not-found or an in-use conflict.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.use_case;

import com.mineza.gamma.module.aim.core.mcp_resource.exception.McpResourceInUseException;
import com.mineza.gamma.module.aim.core.mcp_resource.exception.McpResourceNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class DeleteMcpResourceUseCase {

    private final McpResourceRepository mcpResourceRepository;
    private final McpServerReferenceChecker referenceChecker;

    public void execute(Input input) {
        var existing = mcpResourceRepository.findById(input.environmentId(), input.id()).orElseThrow(() -> new McpResourceNotFoundException(input.id()));

        // The check and the delete use the stored record's id, and the studio lookup is scoped to
        // the same environment.
        var servingStudios = referenceChecker.findStudiosServingItem(input.environmentId(), existing.id());
        if (!servingStudios.isEmpty()) {
            throw new McpResourceInUseException(existing.id(), servingStudios);
        }

        // Reached only with an empty studio list; the boolean result of the delete is ignored.
        mcpResourceRepository.deleteById(existing.id());
    }

    public record Input(String environmentId, String id) {}
}
