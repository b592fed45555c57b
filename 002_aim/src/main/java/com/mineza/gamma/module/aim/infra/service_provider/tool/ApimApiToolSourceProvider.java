package com.mineza.gamma.module.aim.infra.service_provider.tool;

import com.mineza.gamma.module.aim.core.tool.model.ApiToolSource;
import com.mineza.gamma.module.aim.core.tool.port.service_provider.ApiToolSourceProviderPort;

import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import io.gravitee.common.data.domain.Page;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.rest.api.model.Identifiable;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.search.query.QueryBuilder;
import io.gravitee.rest.api.service.v4.ApiSearchService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Adapter implementing the sourcing port: searches APIM v4 APIs matching the query and pairs
 * each with the distinct PUBLISHED-plan security types the consumer can adopt.
 *
 * <p>Discovery is constrained (through QueryBuilder filters) to V4 HTTP proxy APIs that have an OpenAPI
 * specification, either a Classic documentation page or a Next-Gen OpenAPI portal page content. The filter
 * carries the IDs of exactly the APIs having an OpenAPI spec (resolved with no per-API fetching), applied
 * alongside the other criteria before pagination, so paging and the total stay accurate; a user search query
 * is layered on top.
 *
 */
@Component
@RequiredArgsConstructor
public class ApimApiToolSourceProvider implements ApiToolSourceProviderPort {

    private static final String API_TYPE_V4_HTTP_PROXY = "V4_HTTP_PROXY";

    private final ApiSearchService apiSearchService;
    private final PlanQueryService planQueryService;
    private final ApimApiOpenApiSpecLookup openApiSpecLookup;

    @Override
    public Page<ApiToolSource> search(ExecutionContext executionContext, String userId, boolean isAdmin, @Nullable String query, int page, int perPage) {
        // Documented ids are resolved for the whole environment before searching, and the size of
        // this set is the size of the api filter.
        Set<String> documentedApiIds = openApiSpecLookup.findApiIdsWithOpenApiSpec(executionContext.getEnvironmentId());
        if (documentedApiIds.isEmpty()) {
            // No documented API can match: return an empty page without querying the search engine.
            return new Page<>(List.of(), page, 0, 0L);
        }

        QueryBuilder<ApiEntity> queryBuilder = QueryBuilder.create(ApiEntity.class);
        // A blank query counts as no text query, so only the filters apply.
        if (query != null && !query.isBlank()) {
            queryBuilder.setQuery(query);
        }
        // Discoverable kinds: Next-Gen (V4_HTTP_PROXY + V4) ...
        queryBuilder.addFilter("api_type", Set.of(API_TYPE_V4_HTTP_PROXY));
        queryBuilder.addFilter("definition_version", Set.of(DefinitionVersion.V4.getLabel()));
        // ... only APIs having an OpenAPI spec (Classic doc page or Next-Gen portal config)...
        queryBuilder.addFilter("api", documentedApiIds);

        // The search engine applies the filters before pagination, so the page and the total
        // reflect only documented V4 proxy APIs.
        Page<GenericApiEntity> apis = apiSearchService.search(executionContext, userId, isAdmin, queryBuilder, new PageableImpl(page, perPage), false, true, Set.of(), null);

        // Mapping the empty page keeps its paging metadata and skips the plan query.
        if (apis.getContent().isEmpty()) {
            return apis.map(api -> toApiToolSource(api, List.of()));
        }

        Set<String> apiIds = apis.getContent().stream().map(Identifiable::getId).collect(Collectors.toSet());
        // One plan query covers only the APIs of this page. Only published plans referenced by an
        // API with a non-null id count.
        Map<String, List<String>> securityTypesByApiId = planQueryService
            .findAllByApiIds(apiIds, Set.of(executionContext.getEnvironmentId()))
            .stream()
            .filter(plan -> plan.getPlanStatus() == PlanStatus.PUBLISHED)
            .filter(plan -> plan.getReferenceType() == GenericPlanEntity.ReferenceType.API)
            .filter(plan -> plan.getReferenceId() != null)
            .collect(
                Collectors.groupingBy(
                    Plan::getReferenceId,
                    Collectors.mapping(ApimApiToolSourceProvider::securityType, Collectors.collectingAndThen(Collectors.toSet(), List::copyOf))
                )
            );

        // An API without a qualifying plan gets an empty list, not null.
        return apis.map(api -> toApiToolSource(api, securityTypesByApiId.getOrDefault(api.getId(), List.of())));
    }

    private static ApiToolSource toApiToolSource(GenericApiEntity api, List<String> planSecurityTypes) {
        return new ApiToolSource(api.getId(), api.getName(), api.getDescription(), api.getApiVersion(), planSecurityTypes);
    }

    private static String securityType(Plan plan) {
        return plan.getPlanSecurity().getType();
    }
}
