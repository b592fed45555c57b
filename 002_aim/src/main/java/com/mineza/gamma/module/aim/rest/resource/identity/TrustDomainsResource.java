/*
 * Lists and creates trust domains for one domain. GET maps each trust domain from the list use
 * case to a response DTO. POST passes the name and JWKS URL from the request body to the create
 * use case and returns the result with status 201. Each endpoint runs its use-case call inside
 * IdentityCalls.run; GET needs READ permission and POST needs CREATE permission on agent identity.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.core.identity.use_case.trust_domain.CreateTrustDomainUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.trust_domain.ListTrustDomainsUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.CreateTrustDomainRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.TrustDomainResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.identity.IdentityDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;

@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class TrustDomainsResource {

    @Inject
    private ListTrustDomainsUseCase listTrustDomainsUseCase;

    @Inject
    private CreateTrustDomainUseCase createTrustDomainUseCase;

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.READ) })
    public List<TrustDomainResponse> list(@PathParam("orgId") String orgId, @PathParam("envId") String envId, @PathParam("domainId") String domainId) {
        // The use case's order is kept, and an empty list produces an empty JSON array.
        return IdentityCalls.run(() ->
            listTrustDomainsUseCase
                .execute(new ListTrustDomainsUseCase.Input(orgId, envId, domainId))
                .trustDomains()
                .stream()
                .map(IdentityDtoMapper::toDto)
                .toList()
        );
    }

    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.CREATE) })
    public Response create(
        @PathParam("orgId") String orgId,
        @PathParam("envId") String envId,
        @PathParam("domainId") String domainId,
        @Valid @NotNull CreateTrustDomainRequest req
    ) {
        // Only name and jwksUrl are read from the body. A missing or invalid body is rejected by
        // Bean Validation before this line runs.
        TrustDomainResponse created = IdentityCalls.run(() ->
            IdentityDtoMapper.toDto(
                createTrustDomainUseCase
                    .execute(new CreateTrustDomainUseCase.Input(orgId, envId, domainId, req.name(), req.jwksUrl()))
                    .trustDomain()
            )
        );
        // Unlike agent creation, this response sets no Location header and carries only status 201
        // and the created trust domain.
        return Response.status(Response.Status.CREATED).entity(created).build();
    }
}
