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
    private final io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerFactory primaryOwnerFactory;
    private final io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService primaryOwners;

    public InMemoryCreateHttpApiUseCase(
        InMemoryApiRepository apiRepository,
        VerifyApiPathDomainService verifyApiPath,
        ObjectMapper objectMapper,
        io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerFactory primaryOwnerFactory,
        io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService primaryOwners
    ) {
        this.apiRepository = apiRepository;
        this.verifyApiPath = verifyApiPath;
        this.objectMapper = objectMapper;
        this.primaryOwnerFactory = primaryOwnerFactory;
        this.primaryOwners = primaryOwners;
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
        verifyApiPath.validateAndSanitize(new VerifyApiPathDomainService.Input(environmentId, null, paths)).severe().ifPresent(errors -> {
            throw new InvalidPathsException(String.join("; ", errors.stream().map(io.gravitee.apim.core.validation.Validator.Error::getMessage).toList()));
        });
        String id = newApi.id() != null ? newApi.id() : UUID.randomUUID().toString();
        io.gravitee.definition.model.v4.Api definition = io.gravitee.definition.model.v4.Api.builder()
            .id(id)
            .name(newApi.name())
            .apiVersion(newApi.apiVersion())
            .type(newApi.type())
            .tags(newApi.tags())
            .listeners(newApi.listeners())
            .endpointGroups(newApi.endpointGroups())
            .flowExecution(newApi.flowExecution())
            .flows(newApi.flows())
            .build();
        io.gravitee.repository.management.model.Api stored = new io.gravitee.repository.management.model.Api();
        stored.setId(id);
        stored.setEnvironmentId(environmentId);
        stored.setName(newApi.name());
        stored.setType(newApi.type());
        stored.setLifecycleState(LifecycleState.STOPPED);
        stored.setDescription(newApi.description());
        stored.setVersion(newApi.apiVersion());
        stored.setVisibility(newApi.visibility() == Api.Visibility.PUBLIC ? io.gravitee.repository.management.model.Visibility.PUBLIC : io.gravitee.repository.management.model.Visibility.PRIVATE);
        stored.setCreatedAt(java.util.Date.from(java.time.Instant.now()));
        stored.setUpdatedAt(stored.getCreatedAt());
        try {
            stored.setDefinition(objectMapper.writeValueAsString(definition));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unable to store the definition of the API " + newApi.name(), e);
        }
        apiRepository.save(stored);
        // The creating user becomes the API's primary owner.
        var auditInfo = input.auditInfo();
        if (auditInfo.actor() != null && auditInfo.actor().userId() != null) {
            primaryOwners.createApiPrimaryOwnerMembership(
                id,
                primaryOwnerFactory.createForNewApi(auditInfo.organizationId(), environmentId, auditInfo.actor().userId()),
                auditInfo
            );
        }
        ZonedDateTime now = ZonedDateTime.now();
        return new Output(Api.builder().id(id).environmentId(environmentId).name(newApi.name()).description(newApi.description()).version(newApi.apiVersion()).type(newApi.type()).lifecycleState(Api.LifecycleState.STOPPED).visibility(newApi.visibility()).apiDefinitionValue(definition).createdAt(now).updatedAt(now).build());
    }
}
