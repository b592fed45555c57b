// Stand-in for the host's API rollback: puts back the stored API (definition, name, description...) a deployment event holds.
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.api.use_case.RollbackApiUseCase;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.repository.management.model.Api;
import io.gravitee.repository.management.model.EventType;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Date;
import org.springframework.stereotype.Component;

@Component
public class InMemoryRollbackApiUseCase implements RollbackApiUseCase {

    private final InMemoryEventService events;
    private final InMemoryApiRepository apis;
    private final InMemoryApiAuditTrail auditTrail;
    private final ObjectMapper objectMapper;

    public InMemoryRollbackApiUseCase(InMemoryEventService events, InMemoryApiRepository apis, InMemoryApiAuditTrail auditTrail, ObjectMapper objectMapper) {
        this.events = events;
        this.apis = apis;
        this.auditTrail = auditTrail;
        this.objectMapper = objectMapper;
    }

    @Override
    public void execute(Input input) {
        var event = events.events().stream()
            .filter(e -> e.getId().equals(input.eventId()) && e.getType() == EventType.PUBLISH_API)
            .findFirst()
            .orElseThrow(() -> new NotFoundDomainException("Deployment event " + input.eventId() + " not found", input.eventId()));
        final Api deployed;
        try {
            deployed = objectMapper.readValue(event.getPayload(), Api.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unreadable deployment event " + input.eventId(), e);
        }
        Api current = apis.findById(deployed.getId()).orElseThrow(() -> new NotFoundDomainException("API " + deployed.getId() + " not found", deployed.getId()));
        // Only the API's own fields come back here, while the host's rollback also restores the
        // plans held in the deployment event.
        current.setDefinition(deployed.getDefinition());
        current.setName(deployed.getName());
        current.setDescription(deployed.getDescription());
        current.setVersion(deployed.getVersion());
        current.setVisibility(deployed.getVisibility());
        current.setLabels(deployed.getLabels());
        current.setCategories(deployed.getCategories());
        current.setGroups(deployed.getGroups());
        current.setUpdatedAt(new Date());
        var audit = input.auditInfo();
        auditTrail.record(new ExecutionContext(audit.organizationId(), audit.environmentId()), current.getId(), audit.actor() == null ? null : audit.actor().userId(), "API_ROLLBACKED");
    }
}
