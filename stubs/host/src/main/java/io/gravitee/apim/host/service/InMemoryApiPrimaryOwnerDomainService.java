// Stand-in for the host's primary-owner memberships: one owner per API, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerDomainService;
import io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiPrimaryOwnerDomainService implements ApiPrimaryOwnerDomainService {

    private final Map<String, PrimaryOwnerEntity> owners = new ConcurrentHashMap<>();

    @Override
    public PrimaryOwnerEntity getApiPrimaryOwner(String organizationId, String apiId) {
        // The organization id is not used here, whereas the real service resolves the owner
        // through that organization's primary-owner role.
        PrimaryOwnerEntity owner = owners.get(apiId);
        if (owner == null) {
            throw new ApiPrimaryOwnerNotFoundException(apiId);
        }
        return owner;
    }

    @Override
    public void createApiPrimaryOwnerMembership(String apiId, PrimaryOwnerEntity primaryOwner, AuditInfo auditInfo) {
        owners.put(apiId, primaryOwner);
    }

    /** The ids of the APIs whose primary owner is the user. */
    public java.util.Set<String> apiIdsOwnedBy(String userId) {
        return owners.entrySet().stream().filter(e -> userId != null && userId.equals(e.getValue().id())).map(Map.Entry::getKey).collect(java.util.stream.Collectors.toSet());
    }
}
