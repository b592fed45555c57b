/*
 * Returns one PDP's AuthZEN endpoints by resolving the PDP in the caller's environment and
 * delegating to the lookup service, which keeps endpoints matching the PDP's target PDP id and
 * normalised tag.
 */
package com.mineza.gamma.authorization.core.endpoint.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.endpoint.domain_service.AuthzEndpointLookupDomainService;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Lists the AuthZEN endpoints bound to a PDP ({@link CreateAuthzEndpointUseCase} rejects a second
 * endpoint for the same PDP).
 */
@UseCase
@AllArgsConstructor
public class ListAuthzEndpointsUseCase {

    private final AuthzEndpointLookupDomainService lookup;

    public record Input(AuthzCallerContext caller, String pdpId) {}

    public record Output(List<AuthzEndpoint> endpoints) {}

    public Output execute(Input input) {
        var caller = input.caller();
        var pdp = lookup.requirePdp(caller, input.pdpId());
        // No matching endpoint yields an empty list, not an error; only a missing PDP throws, from
        // requirePdp.
        return new Output(lookup.endpointsOf(caller, pdp));
    }
}
