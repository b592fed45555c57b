/*
 * Loads one prompt by id within an environment and wraps it in Output. An id the repository cannot
 * find there raises the not-found error, so a successful call always returns a present prompt.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.use_case;

import com.mineza.gamma.module.aim.core.mcp_prompt.exception.McpPromptNotFoundException;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;

import io.gravitee.apim.core.UseCase;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class GetMcpPromptUseCase {

    private final McpPromptRepository mcpPromptRepository;

    public Output execute(Input input) {
        McpPrompt entity = mcpPromptRepository
            .findById(input.environmentId(), input.id())
            .orElseThrow(() -> new McpPromptNotFoundException(input.id()));
        return new Output(entity);
    }

    public record Input(String environmentId, String id) {}

    public record Output(McpPrompt prompt) {}
}
