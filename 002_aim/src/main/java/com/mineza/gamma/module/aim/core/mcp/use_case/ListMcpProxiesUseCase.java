/*
 * Returns one page of MCP proxies for the caller. The admin flag, user id, page number, page size
 * and criteria all go to the lookup domain service, and its page is wrapped unchanged.
 */
package com.mineza.gamma.module.aim.core.mcp.use_case;

import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListCriteria;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

/**
 * Searches the MCP proxies for the caller, one page at a time.
 */
@UseCase
@RequiredArgsConstructor
public class ListMcpProxiesUseCase {

    private final McpProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        // No bounds are checked here on page or perPage. Values such as zero or negatives reach
        // the lookup service exactly as received.
        Page<McpProxy> proxies = lookupService.search(
            input.executionContext(),
            input.isAdmin(),
            input.userId(),
            input.page(),
            input.perPage(),
            input.criteria()
        );
        return new Output(proxies);
    }

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        int page,
        int perPage,
        McpProxyListCriteria criteria
    ) {}

    public record Output(Page<McpProxy> proxies) {}
}
