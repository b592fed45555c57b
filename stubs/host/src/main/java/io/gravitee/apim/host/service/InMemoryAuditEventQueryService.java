// Stand-in for the host's catalogue of API audit events: the events the API stand-ins record.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.audit.query_service.AuditEventQueryService;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryAuditEventQueryService implements AuditEventQueryService {

    @Override
    public List<String> listAllApiAuditEvents() {
        return InMemoryApiAuditTrail.EVENTS;
    }
}
