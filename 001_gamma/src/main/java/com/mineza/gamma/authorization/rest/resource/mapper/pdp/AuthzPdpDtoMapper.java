/*
 * Copies an AuthzPdp field by field into an AuthzPdpResponse, with no conversion or null handling.
 */
package com.mineza.gamma.authorization.rest.resource.mapper.pdp;

import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.rest.dto.AuthzPdpResponse;

public final class AuthzPdpDtoMapper {

    private AuthzPdpDtoMapper() {}

    public static AuthzPdpResponse toDto(AuthzPdp pdp) {
        return new AuthzPdpResponse(
                pdp.id(), pdp.name(), pdp.targetPdpId(), pdp.tag(),
                pdp.environmentId(), pdp.status(), pdp.createdAt(), pdp.updatedAt());
    }
}
