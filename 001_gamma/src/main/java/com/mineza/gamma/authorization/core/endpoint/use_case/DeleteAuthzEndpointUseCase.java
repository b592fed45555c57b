/*
 * Resolves the PDP in the caller's environment, then asks the lookup service for that PDP's
 * endpoints, which are filtered by target PDP id and normalised tag. Only an endpoint id found in
 * that list leads to deleting its backing API through the writer port; the delete is a single call
 * with no compensation.
 */
package com.mineza.gamma.authorization.core.endpoint.use_case;

import com.mineza.gamma.authorization.api.ApimAuthzEndpointWriterPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.endpoint.domain_service.AuthzEndpointLookupDomainService;
import com.mineza.gamma.authorization.core.endpoint.exception.AuthzEndpointNotFoundException;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/**
 * Deletes an AuthZEN endpoint. The endpoint must actually be bound to the PDP — an endpoint
 * bound to another PDP of the same environment answers as a 404.
 */
@UseCase
@AllArgsConstructor
public class DeleteAuthzEndpointUseCase {

    private final AuthzEndpointLookupDomainService lookup;
    private final ApimAuthzEndpointWriterPort apimWriter;

    public record Input(AuthzCallerContext caller, String pdpId, String endpointId) {}

    public record Output() {}

    public Output execute(Input input) {
        var caller = input.caller();

        // An unknown PDP throws AuthzPdpNotFoundException here, before any endpoint check.
        var pdp = lookup.requirePdp(caller, input.pdpId());
        // A null endpointId never matches, because equals(null) is false, so it ends in the 404
        // below.
        var boundToPdp = lookup
            .endpointsOf(caller, pdp)
            .stream()
            .anyMatch(endpoint -> endpoint.id().equals(input.endpointId()));
        if (!boundToPdp) {
            throw new AuthzEndpointNotFoundException(caller.environmentId(), input.pdpId(), input.endpointId());
        }

        // Any failure from deleteApi propagates unchanged to the caller.
        apimWriter.deleteApi(input.endpointId(), caller);
        return new Output();
    }
}
