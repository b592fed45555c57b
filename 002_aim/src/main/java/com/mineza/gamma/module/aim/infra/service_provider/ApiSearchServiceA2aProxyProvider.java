/*
 * Searches the API index for A2A proxies and maps each hit to the core A2aProxy model. Every
 * search is restricted to the A2A proxy api_type. An optional free-text query, id list and status
 * then narrow the results, and blank or empty criteria add no filter. The user id and admin flag
 * are handed to the search service, and the zero-based page from the port is turned into the
 * search service's one-based pageable.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aStatus;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxySearchCriteria;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxySearchPort;
import com.mineza.gamma.module.aim.infra.adapter.a2a.A2aProxyAdapter;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.search.query.QueryBuilder;
import io.gravitee.rest.api.service.v4.ApiSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class ApiSearchServiceA2aProxyProvider implements A2aProxySearchPort {

    /** Lucene {@code api_type} value for A2A proxies. */
    private static final String A2A_PROXY_LUCENE_TYPE = "V4_A2A_PROXY";

    private final ApiSearchService apiSearchService;

    @Override
    public Page<A2aProxy> search(
        ExecutionContext ctx,
        boolean isAdmin,
        String userId,
        int page,
        int perPage,
        A2aProxySearchCriteria criteria
    ) {
        QueryBuilder<ApiEntity> queryBuilder = QueryBuilder
            .create(ApiEntity.class)
            .addFilter("api_type", List.of(A2A_PROXY_LUCENE_TYPE));

        // A null or blank query leaves the free-text query unset, so only the filters apply.
        if (criteria.query() != null && !criteria.query().isBlank()) {
            queryBuilder.setQuery(criteria.query());
        }
        // A null or empty id list adds no id filter at all, so every A2A proxy matches instead of
        // none.
        if (criteria.ids() != null && !criteria.ids().isEmpty()) {
            queryBuilder.addFilter("id", criteria.ids());
        }
        if (criteria.status() != null) {
            queryBuilder.addFilter("status", List.of(toLuceneStatus(criteria.status())));
        }

        // Page numbers are zero-based on the port and one-based in PageableImpl: page 0 becomes 1.
        // Each result entity is cast to ApiEntity before it is mapped.
        return apiSearchService
            .search(ctx, userId, isAdmin, queryBuilder, new PageableImpl(page + 1, perPage), true, true, null, null)
            .<A2aProxy>map(entity -> A2aProxyAdapter.toCoreModel((ApiEntity) entity));
    }

    private static String toLuceneStatus(A2aStatus status) {
        // Only RUNNING maps to STARTED; every other status is searched as STOPPED.
        return status == A2aStatus.RUNNING ? "STARTED" : "STOPPED";
    }
}
