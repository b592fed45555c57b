package com.mineza.gamma.authorization.core.endpoint.domain_service;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzEndpointReadPort;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;
import com.mineza.gamma.authorization.core.pdp.exception.AuthzPdpNotFoundException;
import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.domain.AuthzTags;

import io.gravitee.apim.core.DomainService;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Domain service factoring out the endpoint-side lookups shared by the AuthZEN endpoint use cases.
 */
@DomainService
@AllArgsConstructor
public class AuthzEndpointLookupDomainService {

    private final AuthzPdpRepository pdpRepository;
    private final AuthzEndpointReadPort readPort;

    /**
     * @throws AuthzPdpNotFoundException if no PDP with the given id exists in the caller's
     *     environment
     */
    public AuthzPdp requirePdp(AuthzCallerContext caller, String pdpId) {
        // The lookup is scoped to the caller's environment, so a PDP id from another environment
        // is reported as not found.
        return pdpRepository
            .findById(caller.environmentId(), pdpId)
            .orElseThrow(() -> new AuthzPdpNotFoundException(caller.environmentId(), pdpId));
    }

    /** Endpoints targeting the PDP's {@code targetPdpId} whose normalised tag matches the PDP's tag. */
    public List<AuthzEndpoint> endpointsOf(AuthzCallerContext caller, AuthzPdp pdp) {
        // Both sides are normalised before comparing. The target id alone can return endpoints
        // with other tags, and only those whose normalised tag equals this PDP's are kept.
        var tag = AuthzTags.normalize(pdp.tag());
        return readPort
            .findByTargetPdpId(caller.environmentId(), pdp.targetPdpId())
            .stream()
            .filter(endpoint -> tag.equals(AuthzTags.normalize(endpoint.tag())))
            .toList();
    }
}
