/*
 * Returns the CIMD status of one domain on GET and requires READ permission on agent identity; it
 * performs no writes.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.core.identity.use_case.cimd.GetCimdStatusUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.CimdStatusResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.identity.IdentityDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class CimdStatusResource {

    @Inject
    private GetCimdStatusUseCase getCimdStatusUseCase;

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.READ) })
    public CimdStatusResponse get(
        @PathParam("orgId") String orgId,
        @PathParam("envId") String envId,
        @PathParam("domainId") String domainId
    ) {
        // The three path parameters make up the whole use-case input. The status in the output is
        // converted by IdentityDtoMapper, and the value returned by IdentityCalls.run becomes the
        // JSON response body.
        return IdentityCalls.run(() ->
            IdentityDtoMapper.toDto(getCimdStatusUseCase.execute(new GetCimdStatusUseCase.Input(orgId, envId, domainId)).status())
        );
    }
}
