/*
 * Deletes a prompt only when no studio serves it. The prompt is first loaded within the
 * environment, which fails as not found for an unknown id. The reference checker then lists the
 * studios serving it. A non-empty list aborts with an in-use conflict that carries those studios.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.use_case;

import com.mineza.gamma.module.aim.core.mcp_prompt.exception.McpPromptInUseException;
import com.mineza.gamma.module.aim.core.mcp_prompt.exception.McpPromptNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerReferenceChecker;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class DeleteMcpPromptUseCase {

    private final McpPromptRepository mcpPromptRepository;
    private final McpServerReferenceChecker referenceChecker;

    public void execute(Input input) {
        McpPrompt existing = mcpPromptRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new McpPromptNotFoundException(input.id()));

        List<McpServerReferenceChecker.StudioReference> servingStudios = referenceChecker.findStudiosServingItem(
            input.environmentId(),
            existing.id()
        );
        // Any single serving studio is enough to block deletion; nothing is removed in that case.
        if (!servingStudios.isEmpty()) {
            throw new McpPromptInUseException(existing.id(), servingStudios);
        }

        // The boolean result is not used, because the lookup above has already settled the
        // not-found case.
        mcpPromptRepository.deleteById(existing.id());
    }

    public record Input(String environmentId, String id) {}
}
