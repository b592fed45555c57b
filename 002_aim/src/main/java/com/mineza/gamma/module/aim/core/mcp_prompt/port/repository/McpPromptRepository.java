/*
 * Persistence port for prompts. Find and list are scoped by environment, and save returns the
 * entity that the use cases hand back to callers.
 */
package com.mineza.gamma.module.aim.core.mcp_prompt.port.repository;

import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface McpPromptRepository {
    Optional<McpPrompt> findById(String environmentId, String id);

    McpPromptPage list(String environmentId, @Nullable String query, @Nullable String parentId, int page, int perPage);

    McpPrompt save(McpPrompt entity);

    /**
     * Deletion takes the id alone; the delete use case scopes by environment beforehand through
     * findById.
     */
    boolean deleteById(String id);

    record McpPromptPage(List<McpPrompt> content, int pageNumber, int pageElements, long totalElements) {}
}
