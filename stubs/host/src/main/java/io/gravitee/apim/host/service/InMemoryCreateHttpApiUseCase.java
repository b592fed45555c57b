// Stand-in for the host's API creation: checks the paths, then stores the API (stopped) with its v4 definition.
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.api.domain_service.VerifyApiPathDomainService;
import io.gravitee.apim.core.api.exception.InvalidPathsException;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.model.Path;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.repository.management.model.LifecycleState;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;
import org.springframework.stereotype.Component;

@Component
public class InMemoryCreateHttpApiUseCase implements CreateHttpApiUseCase {

    private final InMemoryApiRepository apiRepository;
    private final VerifyApiPathDomainService verifyApiPath;
    private final ObjectMapper objectMapper;

    public InMemoryCreateHttpApiUseCase(InMemoryApiRepository apiRepository, VerifyApiPathDomainService verifyApiPath, ObjectMapper objectMapper) {
        this.apiRepository = apiRepository;
        this.verifyApiPath = verifyApiPath;
        this.objectMapper = objectMapper;
    }

    @Override
    public Output execute(Input input) {
        NewHttpApi newApi = input.newApi();
        String environmentId = input.auditInfo().environmentId();
        List<Path> paths = newApi.listeners().stream()
            .filter(HttpListener.class::isInstance)
            .flatMap(l -> ((HttpListener) l).getPaths().stream())
            .map(p -> Path.builder().path(p.getPath()).build())
            .toList();
        List<String> severe = verifyApiPath.validateAndSanitize(new VerifyApiPathDomainService.Input(environmentId, null, paths)).severe();
        if (!severe.isEmpty()) {
            throw new InvalidPathsException(String.join("; ", severe));
        }
        String id = UUID.randomUUID().toString();
        io.gravitee.definition.model.v4.Api definition = io.gravitee.definition.model.v4.Api.builder()
            .id(id)
            .name(newApi.name())
            .apiVersion(newApi.apiVersion())
            .type(newApi.type())
            .tags(newApi.tags())
            .listeners(newApi.listeners())
            .endpointGroups(newApi.endpointGroups())
            .build();
        io.gravitee.repository.management.model.Api stored = new io.gravitee.repository.management.model.Api();
        stored.setId(id);
        stored.setEnvironmentId(environmentId);
        stored.setName(newApi.name());
        stored.setType(newApi.type());
        stored.setLifecycleState(LifecycleState.STOPPED);
        try {
            stored.setDefinition(objectMapper.writeValueAsString(definition));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unable to store the definition of the API " + newApi.name(), e);
        }
        apiRepository.save(stored);
        ZonedDateTime now = ZonedDateTime.now();
        return new Output(Api.builder().id(id).environmentId(environmentId).name(newApi.name()).version(newApi.apiVersion()).createdAt(now).updatedAt(now).build());
    }
}
