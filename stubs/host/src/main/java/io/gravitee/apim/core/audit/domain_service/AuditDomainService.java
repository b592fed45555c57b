// Stand-in for the host's type: records audit entries.
package io.gravitee.apim.core.audit.domain_service;

import io.gravitee.apim.core.audit.model.EnvironmentAuditLogEntity;

public interface AuditDomainService {
    void createEnvironmentAuditLog(EnvironmentAuditLogEntity audit);

    void createApiProductAuditLog(io.gravitee.apim.core.audit.model.ApiProductAuditLogEntity audit);
}
