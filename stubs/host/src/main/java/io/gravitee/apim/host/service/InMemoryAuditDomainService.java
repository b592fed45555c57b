// Stand-in for the host's audit trail: keeps the entries in memory, in order.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.audit.model.EnvironmentAuditLogEntity;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.stereotype.Component;

@Component
public class InMemoryAuditDomainService implements AuditDomainService {

    private final List<Object> entries = new CopyOnWriteArrayList<>();

    @Override
    public void createEnvironmentAuditLog(EnvironmentAuditLogEntity audit) {
        entries.add(audit);
    }

    @Override
    public void createApiProductAuditLog(io.gravitee.apim.core.audit.model.ApiProductAuditLogEntity audit) {
        entries.add(audit);
    }

    /** The entries of the given kind, oldest first. */
    public <T> List<T> entries(Class<T> kind) {
        return entries.stream().filter(kind::isInstance).map(kind::cast).toList();
    }
}
