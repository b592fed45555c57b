/*
 * Reads A2A proxies that are stored as generic management APIs and turns them into the core A2A
 * models. Single lookups go through findScopedApi, which keeps an API only if it has the A2A proxy
 * type and belongs to the caller's environment. parseDefinition then turns the stored JSON text
 * into a V4 definition, or returns null for blank or malformed text. A2aProxyAdapter or
 * A2aProxyDefinitionReader builds the result from the API record plus that definition. search
 * applies the same type and environment filter inside the repository query instead of after
 * loading.
 */
package com.mineza.gamma.module.aim.infra.repository.a2a;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;
import com.mineza.gamma.module.aim.core.a2a.port.repository.A2aProxyCriteria;
import com.mineza.gamma.module.aim.core.a2a.port.repository.ApimA2aProxyRepository;
import com.mineza.gamma.module.aim.infra.adapter.a2a.A2aProxyAdapter;
import com.mineza.gamma.module.aim.infra.adapter.a2a.A2aProxyDefinitionReader;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ResponseTemplateDefinitionMapper;

import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.common.data.domain.Page;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.resource.Resource;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.repository.management.api.search.ApiCriteria;
import io.gravitee.repository.management.api.search.ApiFieldFilter;
import io.gravitee.repository.management.api.search.Pageable;
import io.gravitee.repository.management.api.search.builder.PageableBuilder;
import io.gravitee.repository.management.model.Api;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ApiBackedA2aProxyRepository implements ApimA2aProxyRepository {

    private static final Logger log = NodeLoggerFactory.getLogger(ApiBackedA2aProxyRepository.class);

    private final ApiRepository apiRepository;
    private final ObjectMapper objectMapper;

    @Override
    public Page<A2aProxy> search(A2aProxyCriteria criteria, int page, int perPage) {
        // The type and environment filters are part of the query, so page sizes and totals count
        // only A2A proxies in the environment.
        ApiCriteria.Builder builder = new ApiCriteria.Builder()
            .environmentId(criteria.environmentId())
            .apiTypes(List.of(ApiType.A2A_PROXY));
        // When ids is null, no id filter is added and every A2A proxy in the environment is
        // eligible.
        if (criteria.ids() != null) {
            builder.ids(criteria.ids());
        }
        Pageable pageable = new PageableBuilder().pageNumber(page).pageSize(perPage).build();
        // The null argument supplies no sort, and the field filter loads the APIs without their
        // picture field.
        io.gravitee.common.data.domain.Page<Api> result = apiRepository.search(
            builder.build(),
            null,
            pageable,
            new ApiFieldFilter.Builder().excludePicture().build()
        );
        // The adapter can receive a null definition when the stored text is blank or unreadable,
        // and map keeps the page metadata of the repository result.
        return result.map(api -> A2aProxyAdapter.toCoreModel(api, parseDefinition(api), objectMapper));
    }

    @Override
    public Optional<A2aProxyDetail> findById(String id, String environmentId) {
        // This is empty when the id is unknown, the API has another type or it belongs to another
        // environment.
        return findScopedApi(id, environmentId).map(api -> A2aProxyAdapter.toCoreDetail(api, parseDefinition(api), objectMapper));
    }

    @Override
    public Optional<ResolvedA2aProxyDefinition> findDefinition(String id, String environmentId) {
        return findScopedApi(id, environmentId).map(api -> {
            io.gravitee.definition.model.v4.Api definition = parseDefinition(api);
            // Unlike search and findById, a missing or unreadable definition fails here, because
            // the connection data can only come from the definition.
            if (definition == null) {
                throw new TechnicalDomainException("A2A proxy " + id + " holds no readable V4 definition");
            }
            A2aProxyDefinitionReader.Connection connection = A2aProxyDefinitionReader.connectionOf(id, definition, objectMapper);
            // Name, version and description come from the API record, context path, target URL and
            // upstream auth come from the definition's connection, and the response templates are
            // converted to rows.
            return new ResolvedA2aProxyDefinition(
                api.getName(),
                api.getVersion(),
                api.getDescription(),
                connection.contextPath(),
                connection.targetUrl(),
                connection.upstreamAuth(),
                ResponseTemplateDefinitionMapper.toRows(definition.getResponseTemplates())
            );
        });
    }

    /**
     * Resolves the API only when it exists, is an A2A proxy and is scoped to the caller's
     * environment.
     */
    private Optional<Api> findScopedApi(String id, String environmentId) {
        try {
            // An API of another type or environment is filtered to empty, so callers cannot tell
            // it apart from an unknown id.
            return apiRepository
                .findById(id)
                .filter(api -> api.getType() == ApiType.A2A_PROXY)
                .filter(api -> environmentId.equals(api.getEnvironmentId()));
        } catch (TechnicalException e) {
            // Wraps the checked storage exception in the domain's exception and keeps it as the
            // cause.
            throw new TechnicalDomainException(e.getMessage(), e);
        }
    }

    /**
     * An absent API or a blank definition yields an empty set. A present definition that cannot
     * be parsed yields {@link Optional#empty()} rather than an empty set.
     */
    @Override
    public Optional<Set<String>> findDeclaredResourceNames(String id, String environmentId) {
        Optional<Api> api = findScopedApi(id, environmentId);
        if (api.isEmpty()) {
            return Optional.of(Set.of());
        }
        // A blank definition declares no resources; an unparseable one is reported as unknown.
        String raw = api.get().getDefinition();
        // Blank is checked before parsing because parseDefinition returns null for both blank and
        // malformed text, and only this order keeps the two outcomes apart.
        if (raw == null || raw.isBlank()) {
            return Optional.of(Set.of());
        }
        io.gravitee.definition.model.v4.Api definition = parseDefinition(api.get());
        if (definition == null) {
            return Optional.empty();
        }
        return Optional.of(oauth2ResourceNames(definition));
    }

    /**
     * Names of the declared resources that can be referenced.
     */
    private static Set<String> oauth2ResourceNames(io.gravitee.definition.model.v4.Api definition) {
        // A definition with no resources list declares no names.
        if (definition.getResources() == null) {
            return Set.of();
        }
        // The filter is the interface's own isReferenceableResource rule, and resources sharing a
        // name collapse into one entry of the set.
        return definition
            .getResources()
            .stream()
            .filter(ApimA2aProxyRepository::isReferenceableResource)
            .map(Resource::getName)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Returns null for blank text and for malformed JSON, logging a warning only for the latter,
     * so a caller that must separate the two checks for blank text first.
     */
    private io.gravitee.definition.model.v4.@Nullable Api parseDefinition(io.gravitee.repository.management.model.Api api) {
        if (api.getDefinition() == null || api.getDefinition().isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(api.getDefinition(), io.gravitee.definition.model.v4.Api.class);
        } catch (JsonProcessingException e) {
            // Only the exception message is logged and the error is swallowed, so callers just see
            // null.
            log.warn("Failed to parse V4 definition for A2A proxy {}: {}", api.getId(), e.getMessage());
            return null;
        }
    }
}
