/*
 * Finds MCP proxy APIs for the search port by querying the API search index restricted to the V4
 * MCP proxy type, and maps each ApiEntity to a McpProxy through McpProxyAdapter. Without a mode,
 * one index search applies the query, ids, status, sort, access rules and paging. With a mode, ids
 * are searched first, narrowed in memory by studioIds and the requested ids, then loaded under the
 * access rules and sliced into a page here. Both paths turn an invalid Lucene query into an empty
 * page and rethrow any other runtime exception. Page numbers are zero-based at this port.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxySearchCriteria;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxySearchPort;
import com.mineza.gamma.module.aim.infra.adapter.mcp.McpProxyAdapter;
import com.mineza.gamma.module.aim.infra.repository.mcp.McpProxyListSortMapper;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.search.query.QueryBuilder;
import io.gravitee.rest.api.service.v4.ApiSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApiSearchServiceMcpProxyProvider implements McpProxySearchPort {

    /**
     * Index type value added as the api_type filter to every search, so no other kind of API is
     * returned.
     */
    private static final String MCP_PROXY_LUCENE_TYPE = "V4_MCP_PROXY";

    private final ApiSearchService apiSearchService;

    @Override
    public Page<McpProxy> search(
            ExecutionContext ctx,
            boolean isAdmin,
            String userId,
            int page,
            int perPage,
            McpProxySearchCriteria criteria
    ) {
        // A mode filter depends on membership in studioIds, which the index query cannot express.
        // Ids are therefore fetched and filtered in memory, then loaded as full entities under the
        // access rules before the requested page is cut.
        if (criteria.mode() != null) {
            return searchWithModeFilter(ctx, isAdmin, userId, page, perPage, criteria);
        }

        return searchViaApiSearchService(ctx, isAdmin, userId, page, perPage, criteria);
    }

    private Page<McpProxy> searchWithModeFilter(
            ExecutionContext ctx,
            boolean isAdmin,
            String userId,
            int page,
            int perPage,
            McpProxySearchCriteria criteria
    ) {
        // Filter values are lists: api_type always gets the MCP proxy type, and status is added
        // only when the criteria set one.
        Map<String, Object> filters = new HashMap<>();
        filters.put("api_type", List.of(MCP_PROXY_LUCENE_TYPE));
        if (criteria.status() != null) {
            filters.put("status", List.of(toLuceneStatus(criteria.status())));
        }

        final List<String> apiIds;
        try {
            // Copied into an ArrayList so that retainAll and removeAll below can change the list
            // in place while keeping the sort order from searchIds.
            apiIds = new ArrayList<>(apiSearchService.searchIds(
                    ctx, criteria.query(), filters, McpProxyListSortMapper.toSearchSortable(criteria.sort())
            ));
        } catch (RuntimeException e) {
            // A query the index cannot parse gives an empty page instead of an error; any other
            // exception reaches the caller.
            if (ApiSearchQuerySupport.isInvalidLuceneQuery(e)) {
                return emptyPage(page);
            }
            throw e;
        }

        // STUDIO keeps only ids found in studioIds, and any other mode drops them: with ids [a, b,
        // c] and studioIds [b], STUDIO leaves [b] and the other mode leaves [a, c].
        if (criteria.mode() == McpProxyMode.STUDIO) {
            apiIds.retainAll(criteria.studioIds());
        } else {
            apiIds.removeAll(criteria.studioIds());
        }

        if (apiIds.isEmpty()) {
            return emptyPage(page);
        }

        // A null ids list applies no id restriction, while an empty list matches nothing and
        // returns at once.
        if (criteria.ids() != null) {
            if (criteria.ids().isEmpty()) {
                return emptyPage(page);
            }
            apiIds.retainAll(criteria.ids());
            if (apiIds.isEmpty()) {
                return emptyPage(page);
            }
        }

        // This second search applies userId and isAdmin access rules, so it may return fewer
        // entities than apiIds.
        QueryBuilder<ApiEntity> queryBuilder = QueryBuilder.create(ApiEntity.class)
                .addFilter("api_type", List.of(MCP_PROXY_LUCENE_TYPE))
                .addFilter("id", apiIds);
        // One page sized to the candidate count asks for every remaining id at once, so the page
        // cut below works on the full visible list.
        Page<McpProxy> hydrated = apiSearchService.search(
                ctx,
                userId,
                isAdmin,
                queryBuilder,
                new PageableImpl(1, apiIds.size()),
                true,
                true,
                null,
                null
        ).map(entity -> McpProxyAdapter.toCoreModel((ApiEntity) entity));
        // If the same id appears twice, the merge function keeps the first proxy.
        Map<String, McpProxy> byId = hydrated.getContent().stream()
                .collect(Collectors.toMap(McpProxy::id, proxy -> proxy, (a, b) -> a));
        // Restores the searchIds sort order. Ids the hydration did not return are dropped.
        List<McpProxy> visible = apiIds.stream()
                .map(byId::get)
                .filter(Objects::nonNull)
                .toList();

        // Zero-based slice: page 2, perPage 10 and 25 proxies give from 20, to 25. A page past the
        // end gives from == to, and a negative page gives from < 0. Both fall through to the empty
        // page below.
        int from = Math.min(page * perPage, visible.size());
        // Here from has already been capped at the list size, so to never passes the end of
        // visible.
        int to = Math.min(from + perPage, visible.size());
        if (from >= 0 && from < to) {
            List<McpProxy> ordered = visible.subList(from, to);
            // The total is the count of proxies visible to the user.
            return new Page<>(ordered, page, ordered.size(), visible.size());
        }
        // The empty page reports page 0 for a negative page and still carries the visible total.
        return new Page<>(List.of(), Math.max(0, page), 0, visible.size());
    }

    /**
     * Here the index search does the access checks and the paging, so the page it returns is
     * passed back unchanged.
     */
    private Page<McpProxy> searchViaApiSearchService(
            ExecutionContext ctx,
            boolean isAdmin,
            String userId,
            int page,
            int perPage,
            McpProxySearchCriteria criteria
    ) {
        QueryBuilder<ApiEntity> queryBuilder = QueryBuilder.create(ApiEntity.class)
                .addFilter("api_type", List.of(MCP_PROXY_LUCENE_TYPE));

        // A null or blank query sets no text query, so every MCP proxy that passes the filters
        // matches.
        if (criteria.query() != null && !criteria.query().isBlank()) {
            queryBuilder.setQuery(criteria.query());
        }
        // A null ids list leaves the id filter off here. An empty list matches nothing, as in the mode search.
        if (criteria.ids() != null) {
            if (criteria.ids().isEmpty()) {
                return emptyPage(page);
            }
            queryBuilder.addFilter("id", criteria.ids());
        }
        if (criteria.status() != null) {
            queryBuilder.addFilter("status", List.of(toLuceneStatus(criteria.status())));
        }

        queryBuilder.setSort(McpProxyListSortMapper.toSearchSortable(criteria.sort()));

        try {
            // The port's zero-based page becomes one-based for PageableImpl: page 0 is requested
            // as 1.
            return apiSearchService.search(
                    ctx,
                    userId,
                    isAdmin,
                    queryBuilder,
                    new PageableImpl(page + 1, perPage),
                    true,
                    true,
                    null,
                    null
            ).map(entity -> McpProxyAdapter.toCoreModel((ApiEntity) entity));
        } catch (RuntimeException e) {
            if (ApiSearchQuerySupport.isInvalidLuceneQuery(e)) {
                return emptyPage(page);
            }
            throw e;
        }
    }

    /**
     * Total 0 is reported together with the requested page number.
     */
    private static Page<McpProxy> emptyPage(int page) {
        return new Page<>(List.of(), page, 0, 0L);
    }

    private static String toLuceneStatus(McpStatus status) {
        // RUNNING maps to the index value STARTED, and every other status maps to STOPPED.
        return status == McpStatus.RUNNING ? "STARTED" : "STOPPED";
    }
}
