/*
 * Serves MCP prompts out of the shared catalog store. Lookups go to CatalogItemRepository under
 * the "mcp-prompt" kind, keep only catalog McpPrompt instances and convert them with
 * McpPromptAdapter. Writes convert the core model back into a catalog item first.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp_prompt;

import com.mineza.gamma.module.aim.catalog.model.CatalogItem;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.infra.adapter.mcp_prompt.McpPromptAdapter;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class McpPromptCatalogRepository implements McpPromptRepository {

    private final CatalogItemRepository catalogItemRepository;

    /**
     * The id must be UUID text or UUID.fromString throws. A catalog item with that id but of
     * another type yields an empty Optional.
     */
    @Override
    public Optional<McpPrompt> findById(String environmentId, String id) {
        return catalogItemRepository
                .findById(environmentId, UUID.fromString(id))
                .filter(com.mineza.gamma.module.aim.catalog.model.McpPrompt.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpPrompt.class::cast)
                .map(McpPromptAdapter.INSTANCE::toCoreModel);
    }

    /**
     * A parentId takes precedence and ignores query; otherwise a non-blank query runs a text
     * search; otherwise all prompts of the environment are paged.
     */
    @Override
    public McpPromptPage list(String environmentId, String query, String parentId, int pageNumber, int pageSize) {
        Page<CatalogItem> page;
        if (parentId != null) {
            page = catalogItemRepository.findByParentIdAndKind(environmentId, UUID.fromString(parentId), "mcp-prompt", pageNumber, pageSize);
        } else if (query != null && !query.isBlank()) {
            page = catalogItemRepository.textSearch(environmentId, query, "mcp-prompt", pageNumber, pageSize);
        } else {
            page = catalogItemRepository.findByKind(environmentId, "mcp-prompt", pageNumber, pageSize);
        }
        var prompts = page.content().stream()
                .filter(com.mineza.gamma.module.aim.catalog.model.McpPrompt.class::isInstance)
                .map(com.mineza.gamma.module.aim.catalog.model.McpPrompt.class::cast)
                .map(McpPromptAdapter.INSTANCE::toCoreModel)
                .toList();
        // The size is the count left after the type filter, so it can be below pageSize.
        // totalElements is the catalog's own total for the query.
        return new McpPromptPage(prompts, page.pageNumber(), prompts.size(), page.totalElements());
    }

    @Override
    public McpPrompt save(McpPrompt prompt) {
        // The caller's prompt is returned as given, not what the catalog stored.
        catalogItemRepository.save(McpPromptAdapter.INSTANCE.toCatalog(prompt));
        return prompt;
    }

    @Override
    public boolean deleteById(String id) {
        // Deletes by id alone, with no environment or kind check, and returns the catalog's
        // result.
        return catalogItemRepository.deleteById(UUID.fromString(id));
    }
}
