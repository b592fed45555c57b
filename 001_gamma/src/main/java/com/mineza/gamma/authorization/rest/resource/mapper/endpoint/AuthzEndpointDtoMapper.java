/*
 * Copies an AuthzEndpoint's six fields one to one, in order, into an AuthzEndpointResponse; the
 * private constructor keeps this a static-only helper.
 */
package com.mineza.gamma.authorization.rest.resource.mapper.endpoint;

import com.mineza.gamma.authorization.core.endpoint.model.AuthzEndpoint;
import com.mineza.gamma.authorization.rest.dto.AuthzEndpointResponse;

/**
 * Maps an AuthzEndpoint to its DTO.
 */
public final class AuthzEndpointDtoMapper {

    private AuthzEndpointDtoMapper() {}

    public static AuthzEndpointResponse toDto(AuthzEndpoint endpoint) {
        // A null endpoint throws NullPointerException on the first accessor call.
        return new AuthzEndpointResponse(
                endpoint.id(),
                endpoint.name(),
                endpoint.path(),
                endpoint.targetPdpId(),
                endpoint.tag(),
                endpoint.wellKnownPath());
    }
}
