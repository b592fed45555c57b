/*
 * Publishes an environment's edge configuration through the platform's API machinery. deploy
 * derives a fixed API id from the environment, makes sure that API and one plan exist, then
 * creates a publish event holding the serialized configuration, copies it into the latest-event
 * store under the API id, and writes an environment audit entry with the configuration as its new
 * value. The configuration is serialized before anything is written, and the API exists before any
 * event refers to it.
 */
package com.mineza.gamma.module.edge.infra.service_provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;
import com.mineza.gamma.module.edge.core.port.service_provider.EdgeDeploymentPort;
import com.mineza.gamma.module.edge.infra.adapter.EdgeConfigurationDocumentAdapter;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.audit.model.AuditProperties;
import io.gravitee.apim.core.audit.model.EnvironmentAuditLogEntity;
import io.gravitee.apim.core.audit.model.event.AuditEvent;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerFactory;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;
import io.gravitee.rest.api.service.EventService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

/**
 * Publishes the edge configuration like any other API: one API per environment (created on the
 * first deploy, owned by the deploying user, with one plan), a publish event carrying the
 * configuration in the event history and in the API's latest-event slot, and an audit entry.
 */
public class ApimEdgeDeployment implements EdgeDeploymentPort {

    /**
     * Environment "prod" maps to API id "edge-prod", so every deploy of an environment finds and
     * updates the same API.
     */
    static final String API_ID_PREFIX = "edge-";

    /**
     * findAndRegisterModules lets the mapper use modules found on the classpath, such as those for
     * Java time types like the document's updatedAt.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

    private final ApiCrudService apiCrudService;
    private final PlanCrudService planCrudService;
    private final EventService eventService;
    private final EventLatestRepository eventLatestRepository;
    private final AuditDomainService auditDomainService;
    private final ApiPrimaryOwnerFactory apiPrimaryOwnerFactory;
    private final ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService;

    public ApimEdgeDeployment(
        final ApiCrudService apiCrudService,
        final PlanCrudService planCrudService,
        final EventService eventService,
        final EventLatestRepository eventLatestRepository,
        final AuditDomainService auditDomainService,
        final ApiPrimaryOwnerFactory apiPrimaryOwnerFactory,
        final ApiPrimaryOwnerDomainService apiPrimaryOwnerDomainService
    ) {
        this.apiCrudService = apiCrudService;
        this.planCrudService = planCrudService;
        this.eventService = eventService;
        this.eventLatestRepository = eventLatestRepository;
        this.auditDomainService = auditDomainService;
        this.apiPrimaryOwnerFactory = apiPrimaryOwnerFactory;
        this.apiPrimaryOwnerDomainService = apiPrimaryOwnerDomainService;
    }

    @Override
    public void deploy(final String orgId, final String envId, final String userId, final EdgeConfiguration config) {
        final String apiId = API_ID_PREFIX + envId;
        final ZonedDateTime now = ZonedDateTime.now();
        final AuditActor actor = AuditActor.builder().userId(userId).build();
        // Serialized first, so a configuration that cannot be written fails before any API, plan
        // or event is created.
        final String payload = payload(envId, config);

        // An existing API only gets a new updatedAt; a new one is created and the deploying user
        // becomes its primary owner, audited under that user.
        if (apiCrudService.existsById(apiId)) {
            apiCrudService.update(apiCrudService.get(apiId).toBuilder().updatedAt(now).build());
        } else {
            apiCrudService.create(
                Api.builder().id(apiId).environmentId(envId).name("Edge configuration").version("1").createdAt(now).updatedAt(now).build()
            );
            apiPrimaryOwnerDomainService.createApiPrimaryOwnerMembership(
                apiId,
                apiPrimaryOwnerFactory.createForNewApi(orgId, envId, userId),
                AuditInfo.builder().organizationId(orgId).environmentId(envId).actor(actor).build()
            );
        }
        // A plan is created only when the API has none, with the API id plus "-plan" as its id, so
        // repeated deploys keep one plan.
        if (planCrudService.findByApiId(apiId).isEmpty()) {
            planCrudService.create(Plan.builder().id(apiId + "-plan").apiId(apiId).name("Edge").createdAt(now).build());
        }

        final Map<String, String> properties = Map.of(Event.EventProperties.API_ID.getValue(), apiId);
        // The API_ID property ties the history event to the edge API, and the event targets only
        // this environment.
        final Event event = eventService.createEvent(new ExecutionContext(orgId, envId), Set.of(envId), EventType.PUBLISH_API, payload, properties);
        // The latest slot is keyed by the API id, so each deploy replaces the previous one.
        final Event latest = new Event();
        latest.setId(apiId);
        latest.setType(event.getType());
        latest.setEnvironments(event.getEnvironments());
        latest.setProperties(event.getProperties());
        latest.setPayload(event.getPayload());
        // Timestamps are taken from the created event, so the latest slot and the history entry
        // agree.
        latest.setCreatedAt(event.getCreatedAt());
        latest.setUpdatedAt(event.getUpdatedAt());
        try {
            eventLatestRepository.createOrUpdate(latest);
        } catch (TechnicalException e) {
            // The repository's checked exception is rewrapped as the domain's technical exception,
            // with the environment in the message.
            throw new TechnicalDomainException("Failed to publish the edge configuration of environment " + envId, e);
        }

        // The audit entry uses the same now as the API update, stores the model configuration as
        // newValue and the API id in its properties.
        auditDomainService.createEnvironmentAuditLog(
            EnvironmentAuditLogEntity
                .builder()
                .organizationId(orgId)
                .environmentId(envId)
                .actor(actor)
                .event(EdgeAuditEvent.EDGE_CONFIGURATION_DEPLOYED)
                .properties(Map.of(AuditProperties.API, apiId))
                .newValue(config)
                .createdAt(now)
                .build()
        );
    }

    private static String payload(final String envId, final EdgeConfiguration config) {
        try {
            // The payload document is stamped with its own Instant.now, separate from the deploy's
            // now.
            return MAPPER.writeValueAsString(EdgeConfigurationDocumentAdapter.toDocument(envId, config, Instant.now()));
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize the edge configuration of environment " + envId, e);
        }
    }

    /**
     * The single event type given to the deploy audit entry in deploy.
     */
    enum EdgeAuditEvent implements AuditEvent {
        EDGE_CONFIGURATION_DEPLOYED,
    }
}
