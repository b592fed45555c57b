/*
 * Lists the AuthZ endpoints aimed at one target PDP. Every AUTHZ-type API in the environment is
 * loaded, its stored JSON definition is deserialized as a v4 API, and the definition reader turns
 * it into an endpoint. The result is then filtered on the target PDP id in memory. APIs whose JSON
 * cannot be parsed, or for which the reader returns empty, are left out without failing the
 * listing.
 */
package com.mineza.gamma.authorization.infra.service_provider.endpoint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.api.AuthzEndpointReadPort;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;

import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.repository.management.api.search.ApiCriteria;
import io.gravitee.repository.management.api.search.ApiFieldFilter;
import io.gravitee.repository.management.api.search.Pageable;
import io.gravitee.repository.management.api.search.builder.PageableBuilder;
import io.gravitee.repository.management.model.Api;

import java.util.List;
import java.util.Optional;

/**
 * Reads the AuthZ endpoints backed by APIs of type {@code AUTHZ}. APIs whose
 * definition cannot be read are skipped.
 */
public class ApiBackedAuthzEndpointRepository implements AuthzEndpointReadPort {

    private final ApiRepository apiRepository;
    private final ObjectMapper objectMapper;
    private final AuthzEndpointDefinitionReader reader;

    public ApiBackedAuthzEndpointRepository(ApiRepository apiRepository, ObjectMapper objectMapper) {
        this.apiRepository = apiRepository;
        this.objectMapper = objectMapper;
        // The reader shares the injected ObjectMapper.
        this.reader = new AuthzEndpointDefinitionReader(objectMapper);
    }

    @Override
    public List<AuthzEndpoint> findByTargetPdpId(String environmentId, String targetPdpId) {
        // Only the environment and the AUTHZ type are filtered in the query; the target PDP is
        // matched after deserialization.
        ApiCriteria criteria = new ApiCriteria.Builder().environmentId(environmentId).apiTypes(List.of(ApiType.AUTHZ)).build();
        // Loads every AUTHZ API of the environment in a single page, unsorted.
        Pageable pageable = new PageableBuilder().pageNumber(0).pageSize(Integer.MAX_VALUE).build();
        // Sorting is null and pictures are excluded. equals is called on the targetPdpId argument,
        // so a null argument throws instead of matching endpoints that have no target.
        return apiRepository
            .search(criteria, null, pageable, new ApiFieldFilter.Builder().excludePicture().build())
            .getContent()
            .stream()
            .map(this::toEndpoint)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(endpoint -> targetPdpId.equals(endpoint.targetPdpId()))
            .toList();
    }

    private Optional<AuthzEndpoint> toEndpoint(Api api) {
        try {
            io.gravitee.definition.model.v4.Api definition = objectMapper.readValue(
                api.getDefinition(),
                io.gravitee.definition.model.v4.Api.class
            );
            // The id and name come from the repository record, not from the deserialized
            // definition.
            return reader.read(api.getId(), api.getName(), definition);
        } catch (JsonProcessingException e) {
            // Only JSON processing failures are turned into an empty result; other exceptions from
            // readValue or the reader propagate.
            return Optional.empty();
        }
    }
}
