// Stand-in for the host's API service: deleting removes the stored API; a started API is refused.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiService;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiService implements ApiService {

    private final InMemoryApiRepository apiRepository;
    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper;
    private final io.gravitee.rest.api.service.v4.ApiSearchService apiSearchService;

    private final InMemoryApiAuditTrail auditTrail;
    private final io.gravitee.common.util.DataEncryptor propertiesEncryptor;

    /** A property to encrypt is stored encrypted (its value the cipher text). */
    private io.gravitee.definition.model.v4.property.Property stored(io.gravitee.rest.api.model.v4.api.properties.PropertyEntity property) {
        if (!property.isEncryptable() || property.isEncrypted()) {
            return new io.gravitee.definition.model.v4.property.Property(property.getKey(), property.getValue(), property.isEncrypted(), property.isDynamic());
        }
        try {
            return new io.gravitee.definition.model.v4.property.Property(property.getKey(), propertiesEncryptor.encrypt(property.getValue()), true, property.isDynamic());
        } catch (java.security.GeneralSecurityException e) {
            throw new io.gravitee.apim.core.exception.TechnicalDomainException("Unable to encrypt the property " + property.getKey(), e);
        }
    }

    public InMemoryApiService(
        InMemoryApiRepository apiRepository,
        com.fasterxml.jackson.databind.ObjectMapper objectMapper,
        @org.springframework.context.annotation.Lazy io.gravitee.rest.api.service.v4.ApiSearchService apiSearchService,
        InMemoryApiAuditTrail auditTrail,
        @org.springframework.beans.factory.annotation.Qualifier("apiPropertiesEncryptor") io.gravitee.common.util.DataEncryptor propertiesEncryptor
    ) {
        this.propertiesEncryptor = propertiesEncryptor;
        this.apiRepository = apiRepository;
        this.objectMapper = objectMapper;
        this.apiSearchService = apiSearchService;
        this.auditTrail = auditTrail;
    }

    /**
     * Unlike the host's service, this stub validates nothing in the update before storing it; the
     * listed fields are copied as given, and only properties still to be encrypted are changed on
     * the way.
     */
    @Override
    public io.gravitee.rest.api.model.v4.api.ApiEntity update(
        ExecutionContext executionContext,
        String apiId,
        io.gravitee.rest.api.model.v4.api.UpdateApiEntity update,
        String userId
    ) {
        var api = apiRepository.findById(apiId).orElseThrow(() -> new NotFoundDomainException("API " + apiId + " not found"));
        try {
            var definition = api.getDefinition() == null
                ? new io.gravitee.definition.model.v4.Api()
                : objectMapper.readValue(api.getDefinition(), io.gravitee.definition.model.v4.Api.class);
            definition.setName(update.getName());
            definition.setApiVersion(update.getApiVersion());
            definition.setTags(update.getTags());
            definition.setListeners(update.getListeners());
            definition.setEndpointGroups(update.getEndpointGroups());
            definition.setResources(update.getResources());
            definition.setFlows(update.getFlows());
            definition.setFlowExecution(update.getFlowExecution());
            definition.setResponseTemplates(update.getResponseTemplates());
            definition.setProperties(update.getProperties() == null ? null : update.getProperties().stream().map(this::stored).collect(java.util.stream.Collectors.toList()));
            definition.setAnalytics(update.getAnalytics());
            definition.setFailover(update.getFailover());
            definition.setServices(update.getServices());
            api.setDefinition(objectMapper.writeValueAsString(definition));
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new io.gravitee.apim.core.exception.TechnicalDomainException("Unable to store the definition of the API " + apiId, e);
        }
        api.setName(update.getName());
        api.setDescription(update.getDescription());
        api.setVersion(update.getApiVersion());
        if (update.getVisibility() != null) {
            api.setVisibility(io.gravitee.repository.management.model.Visibility.valueOf(update.getVisibility().name()));
        }
        api.setLabels(update.getLabels());
        api.setCategories(update.getCategories());
        api.setGroups(update.getGroups());
        api.setPicture(update.getPicture());
        api.setBackground(update.getBackground());
        api.setDisableMembershipNotifications(update.isDisableMembershipNotifications());
        api.setAllowMultiJwtOauth2Subscriptions(update.isAllowMultiJwtOauth2Subscriptions());
        if (update.getLifecycleState() != null) {
            api.setApiLifecycleState(update.getLifecycleState().name());
        }
        api.setUpdatedAt(new java.util.Date());
        auditTrail.record(executionContext, apiId, userId, "API_UPDATED");
        return apiSearchService.findById(executionContext, apiId);
    }

    /**
     * The closePlans argument is ignored here, so only the stored API is removed and the stub
     * refuses a started API with a ValidationDomainException; the host's service also closes the
     * API's plans when closePlans is true.
     */
    @Override
    public void delete(ExecutionContext executionContext, String apiId, boolean closePlans) {
        var api = apiRepository.findById(apiId).orElseThrow(() -> new NotFoundDomainException("API " + apiId + " not found"));
        if (api.getLifecycleState() == LifecycleState.STARTED) {
            throw new ValidationDomainException("API " + apiId + " is running; stop it before deleting it");
        }
        apiRepository.delete(apiId);
        auditTrail.record(executionContext, apiId, null, "API_DELETED");
    }
}
