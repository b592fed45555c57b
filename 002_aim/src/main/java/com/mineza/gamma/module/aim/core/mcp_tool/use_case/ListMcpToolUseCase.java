/*
 * Returns one page of MCP tools in an environment by passing the environment id, optional query,
 * optional parent id, page and page size unchanged to the repository's list.
 */
package com.mineza.gamma.module.aim.core.mcp_tool.use_case;

import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;

import io.gravitee.apim.core.UseCase;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class ListMcpToolUseCase {

    private final McpToolRepository mcpToolRepository;

    public Output execute(Input input) {
        return new Output(mcpToolRepository.list(input.environmentId(), input.query(), input.parentId(), input.page(), input.perPage()));
    }

    /**
     * query and parentId may be null; no default or range is applied to page or perPage here.
     */
    public record Input(String environmentId, @Nullable String query, @Nullable String parentId, int page, int perPage) {}

    public record Output(McpToolRepository.McpToolPage page) {}
}
