/*
 * Listing pass-through that forwards the environment, the optional text query, the optional parent
 * filter and the paging values to the repository, then wraps its page unchanged.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.use_case;

import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class ListMcpResourceUseCase {

    private final McpResourceRepository mcpResourceRepository;

    public Output execute(Input input) {
        // No defaults or bounds are applied here; page and perPage reach the repository exactly as
        // given.
        return new Output(mcpResourceRepository.list(input.environmentId(), input.query(), input.parentId(), input.page(), input.perPage()));
    }

    public record Input(String environmentId, @Nullable String query, @Nullable String parentId, int page, int perPage) {}

    public record Output(McpResourceRepository.McpResourcePage page) {}
}
