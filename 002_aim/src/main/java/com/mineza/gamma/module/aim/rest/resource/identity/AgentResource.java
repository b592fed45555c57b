/*
 * Serves one agent addressed by org, environment, domain and agent path ids. GET and PATCH build
 * the matching use-case Input from those ids, run it through IdentityCalls.run and map the
 * returned agent with AgentDtoMapper. DELETE runs through IdentityCalls.runVoid and answers 204
 * with no body. Reading needs READ, updating needs UPDATE and deleting needs DELETE on the
 * environment agent identity permission. The /identity, /jwks and /spiffe locators hand requests
 * to the other resource classes.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import com.mineza.gamma.module.aim.core.identity.use_case.agent.DeleteAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.GetAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.UpdateAgentUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.AgentResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.UpdateAgentRequest;
import com.mineza.gamma.module.aim.rest.resource.mapper.identity.AgentDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Sub-resource on an agent. Hosts get / patch / delete for the agent itself
 * and exposes sub-resources for the identity provider, JWKS and SPIFFE
 * settings. Each sub-resource declares its own {@link Permissions @Permissions}.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AgentResource {

	@Inject private GetAgentUseCase getAgentUseCase;
	@Inject private UpdateAgentUseCase updateAgentUseCase;
	@Inject private DeleteAgentUseCase deleteAgentUseCase;

	@Context private ResourceContext resourceContext;

	@GET
	@Permissions({
		@Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.READ)
	})
	public AgentResponse get(
			@PathParam("orgId") final String orgId,
			@PathParam("envId") final String envId,
			@PathParam("domainId") final String domainId,
			@PathParam("agentId") final String agentId) {
		// The use case, the extraction of the agent and the DTO mapping all run inside one
		// IdentityCalls.run call.
		return IdentityCalls.run(
				() -> AgentDtoMapper.toDto(getAgentUseCase
						.execute(new GetAgentUseCase.Input(orgId, envId, domainId, agentId))
						.agent()));
	}

	@PATCH
	@Permissions({
		@Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.UPDATE)
	})
	public AgentResponse update(
			@PathParam("orgId") final String orgId,
			@PathParam("envId") final String envId,
			@PathParam("domainId") final String domainId,
			@PathParam("agentId") final String agentId,
			@Valid final UpdateAgentRequest req) {
		// A PATCH with no body becomes an update whose name and description are both null, so no
		// null request is dereferenced. How null fields are applied is up to the update use case.
		final UpdateAgentRequest safe = req == null ? new UpdateAgentRequest(null, null) : req;
		return IdentityCalls.run(
				() -> AgentDtoMapper.toDto(updateAgentUseCase
						.execute(new UpdateAgentUseCase.Input(
								orgId, envId, domainId, agentId, safe.name(), safe.description()))
						.agent()));
	}

	@DELETE
	@Permissions({
		@Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.DELETE)
	})
	public Response delete(
			@PathParam("orgId") final String orgId,
			@PathParam("envId") final String envId,
			@PathParam("domainId") final String domainId,
			@PathParam("agentId") final String agentId) {
		// Uses runVoid because nothing from the delete use case is returned to the caller.
		IdentityCalls.runVoid(
				() -> deleteAgentUseCase.execute(
						new DeleteAgentUseCase.Input(orgId, envId, domainId, agentId)));
		// Reached only after the use case call has returned, and it answers 204 No Content with no
		// agent in the body.
		return Response.noContent().build();
	}

	/**
	 * This locator has no HTTP verb of its own; JAX-RS matches the remaining path and the method
	 * against the returned object.
	 */
	@Path("/identity")
	public AgentIdentityProviderResource identity() {
		// Asks the ResourceContext for the instance instead of using new, so the use case field of
		// the sub-resource is injected.
		return resourceContext.getResource(AgentIdentityProviderResource.class);
	}

	/**
	 * Routes /jwks below the agent path to the JWKS configuration resource.
	 */
	@Path("/jwks")
	public AgentJwksResource jwks() {
		return resourceContext.getResource(AgentJwksResource.class);
	}

	/**
	 * Routes /spiffe below the agent path to the SPIFFE configuration resource.
	 */
	@Path("/spiffe")
	public AgentSpiffeResource spiffe() {
		return resourceContext.getResource(AgentSpiffeResource.class);
	}
}
