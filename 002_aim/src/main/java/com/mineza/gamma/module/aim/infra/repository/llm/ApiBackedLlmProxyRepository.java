/*
 * Reads LLM proxies straight from the APIM API store instead of keeping a copy of its own. search
 * and findIdsUpdatedSince query ApiRepository, limited to LLM_PROXY APIs in one environment. The
 * single-proxy lookups first pass through loadGuarded, then fetch the v4 definition and convert
 * both with LlmProxyAdapter. The guard turns a missing API, or one of another type or environment,
 * into an empty result before any definition is loaded. Flows and flow execution become JSON nodes
 * through the StudioFlow helpers.
 */
package com.mineza.gamma.module.aim.infra.repository.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.llm.model.AdoptableLlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyFlows;
import com.mineza.gamma.module.aim.core.llm.port.repository.ApimLlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyCriteria;
import com.mineza.gamma.module.aim.infra.adapter.llm.LlmProxyAdapter;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioFlow;
import com.mineza.gamma.module.aim.infra.adapter.wire.StudioFlowExecution;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.exception.ApiNotFoundException;
import io.gravitee.apim.core.api.use_case.GetApiDefinitionUseCase;
import io.gravitee.common.data.domain.Page;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.repository.management.api.search.ApiCriteria;
import io.gravitee.repository.management.api.search.ApiFieldFilter;
import io.gravitee.repository.management.api.search.Sortable;
import io.gravitee.repository.management.api.search.builder.PageableBuilder;
import io.gravitee.repository.management.api.search.builder.SortableBuilder;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApiBackedLlmProxyRepository implements ApimLlmProxyRepository {

    /**
     * Order used by search, so list pages come back alphabetically by name.
     */
    private static final Sortable SORT_BY_NAME_ASC = new SortableBuilder()
        .field("name")
        .setAsc(true)
        .build();

    /**
     * Order used by findIdsUpdatedSince, so the oldest changes after the since instant come first
     * as a caller walks the pages.
     */
    private static final Sortable SORT_BY_UPDATED_AT_ASC = new SortableBuilder()
        .field("updated_at")
        .setAsc(true)
        .build();

    private final ApiRepository apiRepository;
    private final ApiCrudService apiCrudService;
    private final GetApiDefinitionUseCase getApiDefinitionUseCase;
    private final ObjectMapper objectMapper;

    @Override
    public Page<LlmProxy> search(LlmProxyCriteria criteria, int page, int perPage) {
        // Environment and type filters always apply. The id filter is added only when the criteria
        // carries ids, so null ids means every LLM proxy in the environment.
        var builder = new ApiCriteria.Builder()
            .environmentId(criteria.environmentId())
            .apiTypes(List.of(ApiType.LLM_PROXY));
        if (criteria.ids() != null) {
            builder.ids(criteria.ids());
        }
        var pageable = new PageableBuilder().pageNumber(page).pageSize(perPage).build();

        // The field filter leaves the picture out of each loaded API, keeping list rows lighter.
        var result = apiRepository.search(builder.build(), SORT_BY_NAME_ASC, pageable, new ApiFieldFilter.Builder().excludePicture().build());
        return result.map(api -> LlmProxyAdapter.toCoreModel(api, objectMapper));
    }

    @Override
    public Page<String> findIdsUpdatedSince(String environmentId, Instant since, int page, int perPage) {
        // Date.from truncates the instant to millisecond precision, so the lower bound is at
        // millisecond granularity.
        var criteria = new ApiCriteria.Builder()
            .environmentId(environmentId)
            .apiTypes(List.of(ApiType.LLM_PROXY))
            .updatedAtFrom(Date.from(since))
            .build();
        var pageable = new PageableBuilder().pageNumber(page).pageSize(perPage).build();
        // Only ids are fetched, not full APIs.
        return apiRepository.searchIds(List.of(criteria), pageable, SORT_BY_UPDATED_AT_ASC);
    }

    @Override
    public Optional<LlmProxyDetail> findById(String id, String environmentId) {
        // The definition is loaded only after the guard passes, and the adapter receives null when
        // the API has no definition.
        return loadGuarded(id, environmentId)
            .map(coreApi -> LlmProxyAdapter.toCoreDetail(coreApi, loadV4Definition(id), objectMapper));
    }

    @Override
    public Optional<AdoptableLlmProxy> findAdoptable(String id, String environmentId) {
        // The definition is loaded once and shared by the detail conversion and the entrypoint
        // config extraction.
        return loadGuarded(id, environmentId).map(coreApi -> {
            var definition = loadV4Definition(id);
            return new AdoptableLlmProxy(
                LlmProxyAdapter.toCoreDetail(coreApi, definition, objectMapper),
                LlmProxyAdapter.extractEntrypointConfig(definition, objectMapper)
            );
        });
    }

    @Override
    public Optional<LlmProxyFlows> findFlows(String id, String environmentId) {
        return loadGuarded(id, environmentId).map(coreApi -> toFlows(coreApi.getType(), loadV4Definition(id)));
    }

    /**
     * ApiCrudService.get signals absence with ApiNotFoundException, which is mapped to empty just
     * like a type or environment mismatch. Callers therefore see one outcome for absent and for
     * out-of-scope proxies. environmentId must be non-null because equals is called on it.
     */
    private Optional<io.gravitee.apim.core.api.model.Api> loadGuarded(String id, String environmentId) {
        try {
            var coreApi = apiCrudService.get(id);
            if (coreApi.getType() != ApiType.LLM_PROXY || !environmentId.equals(coreApi.getEnvironmentId())) {
                return Optional.empty();
            }
            return Optional.of(coreApi);
        } catch (ApiNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * Returns null when the use case yields no definition and returns a v4 Api as is. Any other
     * definition kind throws UnsupportedOperationException, which escapes the find methods instead
     * of becoming empty.
     */
    private io.gravitee.definition.model.v4.@Nullable Api loadV4Definition(String id) {
        var output = getApiDefinitionUseCase.execute(new GetApiDefinitionUseCase.Input(id)).apiDefinition();
        if (output == null) {
            return null;
        }
        if (output instanceof io.gravitee.definition.model.v4.Api v4Api) {
            return v4Api;
        }
        throw new UnsupportedOperationException("Unsupported API definition type");
    }

    /**
     * Without a definition the result carries only the type name, null flows and flow execution,
     * and no resources. With one, flows and flow execution are each null independently when
     * absent.
     */
    private LlmProxyFlows toFlows(ApiType apiType, io.gravitee.definition.model.v4.@Nullable Api v4Api) {
        if (v4Api == null) {
            return new LlmProxyFlows(apiType.name(), null, null, List.of());
        }
        JsonNode flows = v4Api.getFlows() == null ? null : StudioFlow.toWireFlows(v4Api.getFlows(), objectMapper);
        JsonNode flowExecution = v4Api.getFlowExecution() == null
            ? null
            : StudioFlowExecution.toWireFlowExecution(v4Api.getFlowExecution(), objectMapper);
        return new LlmProxyFlows(apiType.name(), flows, flowExecution, toResourceRefs(v4Api.getResources()));
    }

    /**
     * Keeps only each resource's name and type. A null list becomes an empty list.
     */
    private static List<LlmProxyFlows.ResourceRef> toResourceRefs(@Nullable List<Resource> resources) {
        if (resources == null) {
            return List.of();
        }
        return resources.stream().map(r -> new LlmProxyFlows.ResourceRef(r.getName(), r.getType())).toList();
    }
}
