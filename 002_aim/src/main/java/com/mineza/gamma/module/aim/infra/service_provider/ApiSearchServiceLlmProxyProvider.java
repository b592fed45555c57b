/*
 * Searches the API index for LLM proxies visible to the given user and maps each hit to the core
 * LlmProxy model, using the shared ObjectMapper. The query always filters on the LLM proxy
 * api_type. It adds an optional free-text query and status, excludes every asset id that belongs
 * to an AI workspace, and applies the sort mapped from the criteria. A search that fails because
 * of an invalid Lucene query returns an empty page instead of an error. Any other failure is
 * rethrown.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmStatus;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxySearchCriteria;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxySearchPort;
import com.mineza.gamma.module.aim.infra.adapter.llm.LlmProxyAdapter;
import com.mineza.gamma.module.aim.infra.repository.llm.LlmProxyListSortMapper;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.search.query.QueryBuilder;
import io.gravitee.rest.api.service.v4.ApiSearchService;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ApiSearchServiceLlmProxyProvider implements LlmProxySearchPort {

    private static final String LLM_PROXY_LUCENE_TYPE = "V4_LLM_PROXY";

    private final ApiSearchService apiSearchService;
    private final ObjectMapper objectMapper;
    private final AiWorkspaceApimReaderPort aiWorkspaceReader;

    @Override
    public Page<LlmProxy> search(ExecutionContext ctx, User user, int page, int perPage, LlmProxySearchCriteria criteria) {
        QueryBuilder<ApiEntity> queryBuilder = QueryBuilder
            .create(ApiEntity.class)
            .addFilter("api_type", List.of(LLM_PROXY_LUCENE_TYPE));

        if (criteria.query() != null && !criteria.query().isBlank()) {
            queryBuilder.setQuery(criteria.query());
        }
        if (criteria.status() != null) {
            queryBuilder.addFilter("status", List.of(toLuceneStatus(criteria.status())));
        }
        // Proxies that belong to AI workspaces are left out of this list. The exclusion filter is
        // only added when such ids exist.
        Set<String> workspaceProxyIds = aiWorkspaceReader.findAllWorkspaceAssetIds(ctx);
        if (!workspaceProxyIds.isEmpty()) {
            queryBuilder.addExcludedFilter("id", workspaceProxyIds);
        }

        queryBuilder.setSort(LlmProxyListSortMapper.toSearchSortable(criteria.sort()));

        // The zero-based page becomes one-based for PageableImpl; for example, page 2 is requested
        // as 3.
        try {
            return apiSearchService
                .search(ctx, user.id(), user.isAdmin(), queryBuilder, new PageableImpl(page + 1, perPage), true, true, null, null)
                .<LlmProxy>map(entity -> LlmProxyAdapter.toCoreModel((ApiEntity) entity, objectMapper));
        } catch (RuntimeException e) {
            // A malformed user query yields an empty page carrying the page number the caller
            // asked for, with zero total, rather than a search error.
            if (ApiSearchQuerySupport.isInvalidLuceneQuery(e)) {
                return ApiSearchQuerySupport.emptyPage(page);
            }
            throw e;
        }
    }

    private static String toLuceneStatus(LlmStatus status) {
        // The switch covers every LlmStatus, so adding a constant will not compile until it is
        // mapped. DEGRADED is searched as STOPPED, because the index has only STARTED and STOPPED
        // here.
        return switch (status) {
            case RUNNING -> "STARTED";
            case STOPPED, DEGRADED -> "STOPPED";
        };
    }
}
