/*
 * Handles PUT on an agent's SPIFFE sub-resource, guarded by UPDATE on the environment agent
 * identity permission. The request's enabled flag, trust domain, subject and subject match mode go
 * with the four path ids into the SPIFFE config use case. That call and the mapping of the
 * returned agent to its DTO both run inside IdentityCalls.run.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import com.mineza.gamma.module.aim.core.identity.use_case.SetSpiffeConfigUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.AgentResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.SetSpiffeRequest;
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

/** Enable/disable SPIFFE on an agent. */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AgentSpiffeResource {

	@Inject private SetSpiffeConfigUseCase setSpiffeConfigUseCase;

	@PUT
	@Permissions({
		@Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.UPDATE)
	})
	public AgentResponse set(
			@PathParam("orgId") final String orgId,
			@PathParam("envId") final String envId,
			@PathParam("domainId") final String domainId,
			@PathParam("agentId") final String agentId,
			@Valid @Nullable final SetSpiffeRequest req) {
		// A missing body becomes SPIFFE disabled with no trust domain, subject or match mode. The
		// accessor reads below then stay null-safe, and an empty PUT sends enabled=false.
		final SetSpiffeRequest safe = req == null
				? new SetSpiffeRequest(false, null, null, null)
				: req;
		// The use case and the DTO mapping share a single IdentityCalls.run wrapper through the
		// lambda.
		return IdentityCalls.run(
				() -> AgentDtoMapper.toDto(setSpiffeConfigUseCase
						.execute(new SetSpiffeConfigUseCase.Input(
								orgId, envId, domainId, agentId,
								safe.enabled(), safe.trustDomain(), safe.subject(), safe.subjectMatchMode()))
						.agent()));
	}
}
