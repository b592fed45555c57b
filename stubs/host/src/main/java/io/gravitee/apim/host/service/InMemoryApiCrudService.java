// Stand-in for the host's API store: the core view of the APIs kept by the in-memory API repository (one store).
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.exception.ApiNotFoundException;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.repository.management.model.Visibility;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiCrudService implements ApiCrudService {

    private final InMemoryApiRepository apiRepository;
    private final ObjectMapper objectMapper;

    public InMemoryApiCrudService(InMemoryApiRepository apiRepository, ObjectMapper objectMapper) {
        this.apiRepository = apiRepository;
        this.objectMapper = objectMapper;
    }

    @Override
    public Api get(String id) {
        var stored = apiRepository.findById(id).orElseThrow(() -> new ApiNotFoundException(id));
        // Only the fields set below are mapped back; others on the stored API, such as its groups,
        // come back unset, whereas the host's store maps the whole stored API.
        return Api.builder()
            .id(stored.getId())
            .environmentId(stored.getEnvironmentId())
            .name(stored.getName())
            .description(stored.getDescription())
            .version(stored.getVersion())
            .type(stored.getType())
            .lifecycleState(stored.getLifecycleState() == LifecycleState.STARTED ? Api.LifecycleState.STARTED : Api.LifecycleState.STOPPED)
            .visibility(stored.getVisibility() == Visibility.PUBLIC ? Api.Visibility.PUBLIC : Api.Visibility.PRIVATE)
            .apiDefinitionValue(definitionOf(stored.getDefinition()))
            .createdAt(zoned(stored.getCreatedAt()))
            .updatedAt(zoned(stored.getUpdatedAt()))
            .build();
    }

    @Override
    public boolean existsById(String id) {
        return apiRepository.findById(id).isPresent();
    }

    @Override
    public Api create(Api api) {
        apiRepository.save(write(new io.gravitee.repository.management.model.Api(), api));
        return api;
    }

    @Override
    public Api update(Api api) {
        var stored = apiRepository.findById(api.getId()).orElseThrow(() -> new ApiNotFoundException(api.getId()));
        write(stored, api);
        stored.setUpdatedAt(new Date());
        return get(api.getId());
    }

    private io.gravitee.repository.management.model.Api write(io.gravitee.repository.management.model.Api stored, Api api) {
        stored.setId(api.getId());
        stored.setEnvironmentId(api.getEnvironmentId());
        stored.setName(api.getName());
        stored.setDescription(api.getDescription());
        stored.setVersion(api.getVersion());
        if (api.getType() != null) {
            stored.setType(api.getType());
        }
        if (api.getLifecycleState() != null) {
            stored.setLifecycleState(api.getLifecycleState() == Api.LifecycleState.STARTED ? LifecycleState.STARTED : LifecycleState.STOPPED);
        } else if (stored.getLifecycleState() == null) {
            stored.setLifecycleState(LifecycleState.STOPPED);
        }
        if (api.getVisibility() != null) {
            stored.setVisibility(api.getVisibility() == Api.Visibility.PUBLIC ? Visibility.PUBLIC : Visibility.PRIVATE);
        }
        if (api.getCreatedAt() != null) {
            stored.setCreatedAt(Date.from(api.getCreatedAt().toInstant()));
        }
        if (api.getApiDefinitionValue() != null) {
            try {
                stored.setDefinition(objectMapper.writeValueAsString(api.getApiDefinitionValue()));
            } catch (JsonProcessingException e) {
                throw new TechnicalDomainException("Unable to store the definition of the API " + api.getId(), e);
            }
        }
        return stored;
    }

    private io.gravitee.definition.model.v4.Api definitionOf(String json) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, io.gravitee.definition.model.v4.Api.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unreadable definition of an API", e);
        }
    }

    private static ZonedDateTime zoned(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneOffset.UTC);
    }
}
