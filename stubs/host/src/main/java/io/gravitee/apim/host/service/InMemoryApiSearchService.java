// Stand-in for the host's API search: filters the stored APIs of the environment (type "V4_<type>", id or api, status) and
// matches the query text against their names.
package io.gravitee.apim.host.service;

import io.gravitee.common.component.Lifecycle;
import io.gravitee.common.data.domain.Page;
import io.gravitee.repository.management.model.Api;
import io.gravitee.rest.api.model.common.Pageable;
import io.gravitee.rest.api.model.common.Sortable;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.search.query.QueryBuilder;
import io.gravitee.rest.api.service.v4.ApiAuthorizationService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiSearchService implements ApiSearchService {

    private final InMemoryApiRepository apiRepository;
    private final ApiAuthorizationService apiAuthorizationService;

    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper;
    private final InMemoryApiPrimaryOwnerDomainService primaryOwners;
    private final InMemoryEventService eventService;

    public InMemoryApiSearchService(
        InMemoryApiRepository apiRepository,
        ApiAuthorizationService apiAuthorizationService,
        com.fasterxml.jackson.databind.ObjectMapper objectMapper,
        InMemoryApiPrimaryOwnerDomainService primaryOwners,
        InMemoryEventService eventService
    ) {
        this.apiRepository = apiRepository;
        this.apiAuthorizationService = apiAuthorizationService;
        this.objectMapper = objectMapper;
        this.primaryOwners = primaryOwners;
        this.eventService = eventService;
    }

    @Override
    public ApiEntity findById(ExecutionContext executionContext, String apiId) {
        return apiRepository
            .findById(apiId)
            .filter(api -> executionContext.getEnvironmentId() == null || executionContext.getEnvironmentId().equals(api.getEnvironmentId()))
            .map(this::toEntity)
            .orElseThrow(() -> new io.gravitee.apim.core.api.exception.ApiNotFoundException(apiId));
    }

    @Override
    public GenericApiEntity findGenericById(ExecutionContext executionContext, String apiId, boolean withPlans, boolean withFlows, boolean withPages) {
        // withPlans, withFlows and withPages are not read, so plans and pages are never attached,
        // whereas the real service loads them when asked.
        return findById(executionContext, apiId);
    }

    @Override
    public Page<GenericApiEntity> search(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        QueryBuilder<ApiEntity> apiQueryBuilder,
        Pageable pageable,
        boolean mapToFullGenericApiEntity,
        boolean manageOnly,
        Set<String> expands,
        Sortable sortable
    ) {
        // mapToFullGenericApiEntity and expands are not read, so every hit is mapped the same way,
        // unlike the real service, which uses them to choose how much of each API it loads.
        Set<String> allowed = isAdmin ? null : apiAuthorizationService.findApiIdsByUserId(executionContext, userId, null, manageOnly);
        List<GenericApiEntity> all = matching(executionContext, apiQueryBuilder.getQuery(), apiQueryBuilder.getFilters(), sortable != null ? sortable : apiQueryBuilder.getSort())
            .filter(api -> allowed == null || allowed.contains(api.getId()))
            .filter(api -> !(apiQueryBuilder.getExcludedFilters().get("id") instanceof Collection<?> excluded && excluded.contains(api.getId())))
            .<GenericApiEntity>map(this::toEntity)
            .toList();
        int size = Math.max(1, pageable.getPageSize());
        int from = Math.min(Math.max(0, pageable.getPageNumber() - 1) * size, all.size());
        List<GenericApiEntity> content = all.subList(from, Math.min(from + size, all.size()));
        return new Page<>(content, pageable.getPageNumber(), content.size(), all.size());
    }

    @Override
    public Set<GenericApiEntity> findGenericByEnvironmentAndIdIn(ExecutionContext executionContext, Set<String> apiIds) {
        return apiRepository
            .findByEnvironment(executionContext.getEnvironmentId())
            .stream()
            .filter(api -> apiIds.contains(api.getId()))
            .map(this::toEntity)
            .collect(java.util.stream.Collectors.toSet());
    }

    @Override
    public Collection<String> searchIds(ExecutionContext executionContext, String query, Map<String, Object> filters, Sortable sortable) {
        return matching(executionContext, query, filters, sortable).map(Api::getId).toList();
    }

    private Stream<Api> matching(ExecutionContext executionContext, String query, Map<String, ? extends Object> filters, Sortable sortable) {
        Comparator<Api> order = Comparator.comparing(api -> String.valueOf("name".equals(sortable == null ? null : sortable.getField()) ? api.getName() : api.getId()));
        return apiRepository
            .findByEnvironment(executionContext.getEnvironmentId())
            .stream()
            .filter(api -> query == null || query.isBlank() || (api.getName() != null && api.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))))
            .filter(api -> accepts(filters.get("api_type"), api.getType() == null ? null : "V4_" + api.getType().name()))
            .filter(api -> accepts(filters.get("id"), api.getId()))
            .filter(api -> accepts(filters.get("api"), api.getId()))
            .filter(api -> accepts(filters.get("status"), api.getLifecycleState() == null ? null : api.getLifecycleState().name()))
            .sorted(sortable != null && !sortable.isAscOrder() ? order.reversed() : order);
    }

    private static boolean accepts(Object values, String value) {
        return !(values instanceof Collection<?> accepted) || value != null && accepted.contains(value);
    }

    /** The stored API with its definition (listeners, endpoint groups, flows, resources...), last deployment and primary owner. */
    private ApiEntity toEntity(Api api) {
        ApiEntity entity = new ApiEntity();
        entity.setId(api.getId());
        entity.setName(api.getName());
        entity.setType(api.getType());
        entity.setEnvironmentId(api.getEnvironmentId());
        entity.setState("STARTED".equals(String.valueOf(api.getLifecycleState())) ? Lifecycle.State.STARTED : Lifecycle.State.STOPPED);
        entity.setDescription(api.getDescription());
        entity.setApiVersion(api.getVersion());
        // Every stored API is reported as a V4 definition, whereas the real service also maps APIs
        // of other definition versions.
        entity.setDefinitionVersion(io.gravitee.definition.model.DefinitionVersion.V4);
        entity.setVisibility(api.getVisibility() == io.gravitee.repository.management.model.Visibility.PUBLIC
            ? io.gravitee.rest.api.model.Visibility.PUBLIC : io.gravitee.rest.api.model.Visibility.PRIVATE);
        entity.setCreatedAt(api.getCreatedAt());
        entity.setUpdatedAt(api.getUpdatedAt());
        eventService.lastDeployment(api.getId()).ifPresent(e -> entity.setDeployedAt(e.getCreatedAt()));
        entity.setLabels(api.getLabels());
        entity.setCategories(api.getCategories());
        entity.setGroups(api.getGroups());
        entity.setPicture(api.getPicture());
        entity.setBackground(api.getBackground());
        entity.setDisableMembershipNotifications(api.isDisableMembershipNotifications());
        entity.setAllowMultiJwtOauth2Subscriptions(api.isAllowMultiJwtOauth2Subscriptions());
        entity.setLifecycleState(api.getApiLifecycleState() == null ? io.gravitee.rest.api.model.api.ApiLifecycleState.CREATED : io.gravitee.rest.api.model.api.ApiLifecycleState.valueOf(api.getApiLifecycleState()));
        if (api.getDefinition() != null) {
            try {
                var definition = objectMapper.readValue(api.getDefinition(), io.gravitee.definition.model.v4.Api.class);
                entity.setTags(definition.getTags());
                entity.setListeners(definition.getListeners());
                entity.setEndpointGroups(definition.getEndpointGroups());
                entity.setResources(definition.getResources());
                entity.setFlows(definition.getFlows());
                entity.setFlowExecution(definition.getFlowExecution());
                entity.setResponseTemplates(definition.getResponseTemplates());
                entity.setProperties(definition.getProperties());
                entity.setAnalytics(definition.getAnalytics());
                entity.setFailover(definition.getFailover());
                entity.setServices(definition.getServices());
            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                throw new io.gravitee.apim.core.exception.TechnicalDomainException("Unreadable definition of the API " + api.getId(), e);
            }
        }
        try {
            var owner = primaryOwners.getApiPrimaryOwner(null, api.getId());
            entity.setPrimaryOwner(io.gravitee.rest.api.model.PrimaryOwnerEntity.builder()
                .id(owner.id()).email(owner.email()).displayName(owner.displayName()).type(owner.type() == null ? null : owner.type().name()).build());
        } catch (io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException e) {
            // An API created without a user has no primary owner.
        }
        return entity;
    }
}
