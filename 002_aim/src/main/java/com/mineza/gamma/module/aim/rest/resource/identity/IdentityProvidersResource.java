/*
 * Lists the identity providers configured for one domain on GET and requires READ permission on
 * agent identity.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.core.identity.use_case.identity_provider.ListIdentityProvidersUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.IdentityProviderResponse;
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

import java.util.List;

@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class IdentityProvidersResource {

    @Inject
    private ListIdentityProvidersUseCase listIdentityProvidersUseCase;

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.READ) })
    public List<IdentityProviderResponse> list(
        @PathParam("orgId") String orgId,
        @PathParam("envId") String envId,
        @PathParam("domainId") String domainId
    ) {
        // Each provider returned by the use case is mapped with IdentityDtoMapper, keeping the use
        // case's order, and Stream.toList gathers the results into an unmodifiable list. An empty
        // result is returned as an empty JSON array. The whole call runs inside IdentityCalls.run.
        return IdentityCalls.run(() ->
            listIdentityProvidersUseCase
                .execute(new ListIdentityProvidersUseCase.Input(orgId, envId, domainId))
                .identityProviders()
                .stream()
                .map(IdentityDtoMapper::toDto)
                .toList()
        );
    }
}
