/*
 * Handles PUT on an agent's identity-provider sub-resource and needs UPDATE on the environment
 * agent identity permission. The optional body's idpId is passed, with the org, environment,
 * domain and agent path ids, into the set-identity-provider use case. The use case runs inside
 * IdentityCalls.run, and the agent it returns is mapped to the response DTO.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import com.mineza.gamma.module.aim.core.identity.use_case.identity_provider.SetIdentityProviderUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.AgentResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.SetIdentityRequest;
import com.mineza.gamma.module.aim.rest.resource.mapper.identity.AgentDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.jspecify.annotations.Nullable;

/** Set/clear an external IdP reference on an agent. */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AgentIdentityProviderResource {

	@Inject private SetIdentityProviderUseCase setIdentityProviderUseCase;

	@PUT
	@Permissions({
		@Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.UPDATE)
	})
	public AgentResponse set(
			@PathParam("orgId") final String orgId,
			@PathParam("envId") final String envId,
			@PathParam("domainId") final String domainId,
			@PathParam("agentId") final String agentId,
			@Valid @Nullable final SetIdentityRequest req) {
		// An absent body gives a null idpId instead of a failure, so the use case decides what a
		// null reference means.
		final String idpId = req == null ? null : req.idpId();
		// The mapping happens inside the lambda, so it runs under the same IdentityCalls wrapper
		// as the use case.
		return IdentityCalls.run(
				() -> AgentDtoMapper.toDto(setIdentityProviderUseCase
						.execute(new SetIdentityProviderUseCase.Input(orgId, envId, domainId, agentId, idpId))
						.agent()));
	}
}
