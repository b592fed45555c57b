/*
 * Exposes a single POST endpoint, /validate, that resolves CIMD metadata from a URL given in the
 * request body, scoped to an organization, environment and domain taken from the path. The
 * metadata is returned as a DTO. The call runs inside IdentityCalls.run and needs only READ
 * permission on agent identity, even though it is a POST.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.core.identity.use_case.cimd.ResolveCimdMetadataUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.CimdMetadataResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.ResolveCimdRequest;
import com.mineza.gamma.module.aim.rest.resource.mapper.identity.IdentityDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class CimdResource {

    @Inject
    private ResolveCimdMetadataUseCase resolveCimdMetadataUseCase;

    @POST
    @Path("/validate")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.READ) })
    public CimdMetadataResponse validate(
        @PathParam("orgId") String orgId,
        @PathParam("envId") String envId,
        @PathParam("domainId") String domainId,
        @Valid @NotNull ResolveCimdRequest req
    ) {
        // Only req.url() is passed from the body to the use case, and the metadata in its output
        // is converted by IdentityDtoMapper. Bean Validation checks the @Valid @NotNull body
        // before this method runs, so a missing body never reaches this line.
        return IdentityCalls.run(() ->
            IdentityDtoMapper.toDto(
                resolveCimdMetadataUseCase.execute(new ResolveCimdMetadataUseCase.Input(orgId, envId, domainId, req.url())).metadata()
            )
        );
    }
}
