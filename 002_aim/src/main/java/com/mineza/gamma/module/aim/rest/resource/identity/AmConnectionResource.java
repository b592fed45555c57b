/*
 * Serves a read of an organization's AM connection settings. The organization id comes from the
 * path, the use case loads the settings, and the output is copied into the response DTO. The
 * response carries a flag saying whether an access token is set, never the token value.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.core.identity.use_case.connection.GetAmConnectionUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.AmConnectionResponse;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

/** The organization's AM connection settings, without the token itself. */
@Produces(APPLICATION_JSON)
public class AmConnectionResource {

    @Inject
    private GetAmConnectionUseCase getAmConnectionUseCase;

    /**
     * Guarded by READ on the ENVIRONMENT_AGENT_IDENTITY permission.
     */
    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.READ) })
    public AmConnectionResponse get(@PathParam("orgId") String orgId) {
        GetAmConnectionUseCase.Output c = getAmConnectionUseCase.execute(new GetAmConnectionUseCase.Input(orgId));
        // The output is copied field by field. Only hasAccessToken reaches the response, and the
        // token itself does not.
        return new AmConnectionResponse(c.baseUrl(), c.hasAccessToken(), c.environmentId(), c.defaultDomainId(), c.defaultDomainHrid(), c.gatewayUrl());
    }
}
