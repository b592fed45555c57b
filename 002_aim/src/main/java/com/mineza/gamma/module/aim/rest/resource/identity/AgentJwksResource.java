/*
 * Handles PUT on an agent's JWKS sub-resource, guarded by UPDATE on the environment agent identity
 * permission. The request's enabled flag, inline JWKS and jwks_uri go with the four path ids into
 * the JWKS config use case. That call and the mapping of the returned agent to its DTO both run
 * inside IdentityCalls.run.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import com.mineza.gamma.module.aim.core.identity.use_case.SetJwksConfigUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.AgentResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.SetJwksRequest;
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

/**
 * Set the JWKS configuration of an agent: enabled flag, inline JWKS or
 * {@code jwks_uri}.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AgentJwksResource {

	@Inject private SetJwksConfigUseCase setJwksConfigUseCase;

	@PUT
	@Permissions({
		@Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.UPDATE)
	})
	public AgentResponse set(
			@PathParam("orgId") final String orgId,
			@PathParam("envId") final String envId,
			@PathParam("domainId") final String domainId,
			@PathParam("agentId") final String agentId,
			@Valid @Nullable final SetJwksRequest req) {
		// A missing body becomes a disabled config with no inline JWKS and no URI. The accessor
		// reads below then never touch a null request, and an empty PUT sends enabled=false.
		final SetJwksRequest safe = req == null ? new SetJwksRequest(false, null, null) : req;
		// Both the use case and the DTO mapping sit inside the lambda, so they share one
		// IdentityCalls.run wrapper.
		return IdentityCalls.run(
				() -> AgentDtoMapper.toDto(setJwksConfigUseCase
						.execute(new SetJwksConfigUseCase.Input(
								orgId, envId, domainId, agentId,
								safe.enabled(), safe.jwks(), safe.jwksUri()))
						.agent()));
	}
}
