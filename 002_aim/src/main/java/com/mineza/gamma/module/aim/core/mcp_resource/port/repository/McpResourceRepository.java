/*
 * Storage port used by the MCP resource use cases. Lookup and listing are scoped by environment
 * id, while deleteById takes only the resource id.
 */
package com.mineza.gamma.module.aim.core.mcp_resource.port.repository;

import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface McpResourceRepository {
    Optional<McpResource> findById(String environmentId, String id);

    /**
     * query and parentId may be null. ListMcpResourceUseCase passes page and perPage through with
     * no checks.
     */
    McpResourcePage list(
        String environmentId,
        @Nullable String query,
        @Nullable String parentId,
        int page,
        int perPage
    );

    McpResource save(McpResource resource);

    /**
     * Returns a boolean result; DeleteMcpResourceUseCase does not read it.
     */
    boolean deleteById(String id);

    /**
     * One page of list results, its page number and element count, plus a long total count.
     */
    record McpResourcePage(List<McpResource> content, int pageNumber, int pageElements, long totalElements) {}
}
