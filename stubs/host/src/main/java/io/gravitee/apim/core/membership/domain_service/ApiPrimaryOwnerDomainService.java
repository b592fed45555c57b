// Stand-in for the host's type: reads and sets the primary owner of an API.
package io.gravitee.apim.core.membership.domain_service;

import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;

public interface ApiPrimaryOwnerDomainService {
    /** Throws {@link io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException} when none is set. */
    PrimaryOwnerEntity getApiPrimaryOwner(String organizationId, String apiId);

    void createApiPrimaryOwnerMembership(String apiId, PrimaryOwnerEntity primaryOwner, AuditInfo auditInfo);
}
