/*
 * Wires five MCP prompt use cases (create, get, list, update and delete) around one prompt
 * repository that adapts CatalogItemRepository. Create and update also receive catalog source and
 * parent lookups, injected by type. Get, list and delete need only the repository.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.CreateMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.DeleteMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.GetMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.ListMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.UpdateMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.infra.repository.mcp_prompt.McpPromptCatalogRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Every use case receives the same singleton McpPromptRepository, so all five work against one
 * store.
 */
@Configuration
public class McpPromptConfiguration {

    /**
     * The prompt repository is an adapter over CatalogItemRepository. That repository type also
     * backs the catalog lookup adapter wired in McpConfiguration.
     */
    @Bean
    public McpPromptRepository mcpPromptRepository(CatalogItemRepository catalogItemRepository) {
        return new McpPromptCatalogRepository(catalogItemRepository);
    }

    /**
     * Create and update are the only prompt use cases that take the source and parent lookups.
     */
    @Bean
    public CreateMcpPromptUseCase createMcpPromptUseCase(
        McpPromptRepository mcpPromptRepository,
        CatalogSourceLookup catalogSourceLookup,
        CatalogParentLookup catalogParentLookup
    ) {
        return new CreateMcpPromptUseCase(mcpPromptRepository, catalogSourceLookup, catalogParentLookup);
    }

    @Bean
    public GetMcpPromptUseCase getMcpPromptUseCase(McpPromptRepository mcpPromptRepository) {
        return new GetMcpPromptUseCase(mcpPromptRepository);
    }

    @Bean
    public ListMcpPromptUseCase listMcpPromptUseCase(McpPromptRepository mcpPromptRepository) {
        return new ListMcpPromptUseCase(mcpPromptRepository);
    }

    @Bean
    public UpdateMcpPromptUseCase updateMcpPromptUseCase(
        McpPromptRepository mcpPromptRepository,
        CatalogSourceLookup catalogSourceLookup,
        CatalogParentLookup catalogParentLookup
    ) {
        return new UpdateMcpPromptUseCase(mcpPromptRepository, catalogSourceLookup, catalogParentLookup);
    }

    @Bean
    public DeleteMcpPromptUseCase deleteMcpPromptUseCase(McpPromptRepository mcpPromptRepository) {
        return new DeleteMcpPromptUseCase(mcpPromptRepository);
    }
}
