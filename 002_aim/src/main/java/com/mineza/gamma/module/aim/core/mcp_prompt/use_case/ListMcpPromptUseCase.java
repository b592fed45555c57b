/*
 * Forwards the environment, optional query, optional parentId and paging values unchanged to the
 * repository and returns its page as is. Null filters pass through untouched, and page bounds are
 * whatever the repository enforces, because nothing is checked here.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.use_case;

import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;

import io.gravitee.apim.core.UseCase;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class ListMcpPromptUseCase {

    private final McpPromptRepository mcpPromptRepository;

    public Output execute(Input input) {
        McpPromptRepository.McpPromptPage result = mcpPromptRepository.list(
            input.environmentId(),
            input.query(),
            input.parentId(),
            input.page(),
            input.perPage()
        );
        return new Output(result);
    }

    public record Input(String environmentId, @Nullable String query, @Nullable String parentId, int page, int perPage) {}

    public record Output(McpPromptRepository.McpPromptPage page) {}
}
