/*
 * Serves read-only lookups of MCP proxies from the APIM API repository, and limits every query to
 * APIs of type MCP_PROXY in the caller's environment. Search passes the criteria and paging
 * straight to the repository and maps each page entry through McpProxyAdapter. The single-proxy
 * lookups load one API by id and apply the type and environment checks in memory. They then parse
 * the stored V4 definition JSON with the shared ObjectMapper and hand the result to the adapter or
 * the studio-spec reader. Repository TechnicalExceptions are rethrown as TechnicalDomainException,
 * and each lookup chooses whether an unreadable definition is an error or an empty result.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.mcp.model.McpDeployedStudioItems;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyApimConfiguration;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyDetail;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.port.repository.ApimMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.McpProxyCriteria;
import com.mineza.gamma.module.aim.infra.adapter.mcp.McpProxyAdapter;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.McpStudioServedSpecification;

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
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * ApimMcpProxyRepository implementation that reads MCP_PROXY APIs through the APIM ApiRepository.
 * Read-only access; no writes.
 */
@RequiredArgsConstructor
@Component
public class ApiBackedMcpProxyRepository implements ApimMcpProxyRepository {

    /**
     * Used only by parseDefinition, to warn when a stored definition cannot be parsed.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(ApiBackedMcpProxyRepository.class);

    private final ApiRepository apiRepository;
    /**
     * The same mapper parses stored definitions and is also handed to the adapter and the studio
     * reader for nested configuration.
     */
    private final ObjectMapper objectMapper;

    @Override
    public Page<McpProxy> search(McpProxyCriteria criteria, int page, int perPage) {
        // The environment and the MCP_PROXY type are applied on every search, so results never
        // include APIs of other types or environments.
        var apiCriteriaBuilder = new ApiCriteria.Builder()
            .environmentId(criteria.environmentId())
            .apiTypes(List.of(ApiType.MCP_PROXY));

        // A null id set means no id restriction. A non-null set, even an empty one, is passed on
        // as is and the repository decides what it means.
        if (criteria.ids() != null) {
            apiCriteriaBuilder.ids(criteria.ids());
        }

        // The page number and size go through unchanged, so the caller's page numbering must match
        // the repository's.
        Pageable pageable = new PageableBuilder().pageNumber(page).pageSize(perPage).build();
        // The field filter leaves pictures out of each loaded API, and the sort comes from
        // McpProxyListSortMapper.
        var repoPage = apiRepository.search(
            apiCriteriaBuilder.build(),
            McpProxyListSortMapper.toRepositorySortable(criteria.sort()),
            pageable,
            new ApiFieldFilter.Builder().excludePicture().build()
        );
        // Page.map keeps the paging metadata and turns each repository Api into the core list
        // model.
        return repoPage.map(McpProxyAdapter::toCoreModel);
    }

    @Override
    public Optional<McpProxyDetail> findById(String id, String environmentId) {
        // A proxy of another type or environment is reported as absent, the same as an unknown id.
        // If the definition is blank or unparseable, toCoreDetail receives a null definition.
        try {
            return apiRepository
                .findById(id)
                .filter(a -> a.getType() == ApiType.MCP_PROXY)
                .filter(a -> environmentId.equals(a.getEnvironmentId()))
                .map(a -> McpProxyAdapter.toCoreDetail(a, parseDefinition(a), objectMapper));
        } catch (TechnicalException e) {
            // The message and cause are kept when the repository failure is wrapped as a domain
            // technical error. The other lookups below follow the same rule.
            throw new TechnicalDomainException(e.getMessage(), e);
        }
    }

    @Override
    public Optional<McpProxyApimConfiguration> findConfiguration(String id, String environmentId) {
        try {
            return apiRepository
                .findById(id)
                .filter(a -> a.getType() == ApiType.MCP_PROXY)
                .filter(a -> environmentId.equals(a.getEnvironmentId()))
                .map(a -> {
                    var definition = parseDefinition(a);
                    // Unlike findById, a missing or unreadable definition is an error here. The
                    // unchecked exception leaves the Optional chain and reaches the caller.
                    if (definition == null) {
                        throw new TechnicalDomainException("MCP proxy " + id + " holds no readable V4 definition");
                    }
                    return McpProxyAdapter.toConfiguration(definition, objectMapper);
                });
        } catch (TechnicalException e) {
            throw new TechnicalDomainException(e.getMessage(), e);
        }
    }

    @Override
    public Map<String, McpUpstreamAuth> findBackendUpstreamAuth(
        String id,
        String environmentId,
        Set<String> backendNames
    ) {
        try {
            // When the definition is blank or unparseable, parseDefinition returns null, and
            // Optional.map turns that into an empty Optional. So those cases, and an unknown
            // proxy, all give an empty map rather than an error.
            return apiRepository
                .findById(id)
                .filter(a -> a.getType() == ApiType.MCP_PROXY)
                .filter(a -> environmentId.equals(a.getEnvironmentId()))
                .map(this::parseDefinition)
                .map(definition ->
                    McpProxyAdapter.toBackendUpstreamAuth(definition, backendNames, objectMapper)
                )
                .orElse(Map.of());
        } catch (TechnicalException e) {
            throw new TechnicalDomainException(e.getMessage(), e);
        }
    }

    @Override
    public McpDeployedStudioItems findDeployedStudioItems(String id, String environmentId) {
        Optional<Api> api;
        try {
            api = apiRepository
                .findById(id)
                .filter(a -> a.getType() == ApiType.MCP_PROXY)
                .filter(a -> environmentId.equals(a.getEnvironmentId()));
        } catch (TechnicalException e) {
            throw new TechnicalDomainException(e.getMessage(), e);
        }
        // A missing proxy and a null or blank definition both give the NONE constant rather than
        // an error. Checking for blank before parseDefinition keeps that case apart from JSON that
        // fails to parse.
        if (api.isEmpty() || api.get().getDefinition() == null || api.get().getDefinition().isBlank()) {
            // No V4 definition stored: no deployed studio items.
            return McpDeployedStudioItems.NONE;
        }
        // A stored definition that cannot be parsed is an error, not absent data.
        var definition = parseDefinition(api.get());
        if (definition == null) {
            throw new TechnicalDomainException("MCP proxy " + id + " holds no readable V4 definition");
        }
        try {
            // read throws JsonProcessingException for an endpoint configuration it cannot read.
            // The domain error uses getOriginalMessage, Jackson's message without location
            // details.
            return McpStudioServedSpecification.read(
                definition,
                objectMapper
            );
        } catch (JsonProcessingException e) {
            // An endpoint configuration that cannot be read is an error as well.
            throw new TechnicalDomainException(
                "MCP proxy " + id + " serves an endpoint whose configuration cannot be read: " + e.getOriginalMessage(),
                e
            );
        }
    }

    @Override
    public Optional<Set<String>> findDeclaredResourceNames(String id, String environmentId) {
        Optional<Api> api;
        try {
            api = apiRepository
                .findById(id)
                .filter(a -> a.getType() == ApiType.MCP_PROXY)
                .filter(a -> environmentId.equals(a.getEnvironmentId()));
        } catch (TechnicalException e) {
            throw new TechnicalDomainException(e.getMessage(), e);
        }
        // A missing proxy and an empty definition both give a present empty set, so callers see
        // them the same way as a proxy that declares nothing.
        if (api.isEmpty() || api.get().getDefinition() == null || api.get().getDefinition().isBlank()) {
            // No V4 definition stored: nothing is declared.
            return Optional.of(Set.of());
        }
        var definition = parseDefinition(api.get());
        // Only an unparseable definition gives Optional.empty(), which tells callers the declared
        // names are unknown rather than none.
        if (definition == null) {
            return Optional.empty();
        }
        // A definition with no resources list declares nothing. Otherwise only resources passing
        // isReferenceableResource are kept, and duplicate names collapse into one set entry.
        if (definition.getResources() == null) {
            return Optional.of(Set.of());
        }
        // Only referenceable resources count as declared.
        return Optional.of(
            definition
                .getResources()
                .stream()
                .filter(ApimMcpProxyRepository::isReferenceableResource)
                .map(Resource::getName)
                .collect(Collectors.toUnmodifiableSet())
        );
    }

    /**
     * Returns null both for a blank definition and for JSON that does not map to the V4 Api model.
     * Callers that must tell these apart test for blank before calling.
     */
    private io.gravitee.definition.model.v4.@Nullable Api parseDefinition(Api api) {
        if (api.getDefinition() == null || api.getDefinition().isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(api.getDefinition(), io.gravitee.definition.model.v4.Api.class);
        } catch (JsonProcessingException e) {
            // The parse failure is logged at warn and not rethrown, so each caller decides whether
            // null is an error.
            log.warn("Failed to parse V4 definition for MCP proxy {}: {}", api.getId(), e.getMessage());
            return null;
        }
    }
}
