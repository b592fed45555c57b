/*
 * Serves the agent collection of one domain: GET returns one page of agents and POST creates an
 * agent. Both endpoints build a core use-case input from the path parameters, run the use-case
 * call inside IdentityCalls.run, and use AgentDtoMapper to convert between request or response
 * DTOs and the core model. Paths below /{agentId} are handed to AgentResource through the JAX-RS
 * resource context. The list endpoint clamps its paging query parameters before they reach the use
 * case.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.Page;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.CreateAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.ListAgentsUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.AgentResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.CreateAgentRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.identity.PageResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.identity.AgentDtoMapper;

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
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;

import org.jspecify.annotations.Nullable;

@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class AgentsResource {

    @Inject
    private ListAgentsUseCase listAgentsUseCase;

    @Inject
    private CreateAgentUseCase createAgentUseCase;

    /**
     * Filled by the JAX-RS runtime; agent() depends on it to obtain an AgentResource whose own
     * injected fields are populated.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Page size used when the perPage query parameter is absent.
     */
    private static final int DEFAULT_PER_PAGE = 100;

    /**
     * Upper bound on a requested page size; larger requests are cut down to this value.
     */
    private static final int MAX_PER_PAGE = 200;

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.READ) })
    public PageResponse<AgentResponse> list(
        @PathParam("orgId") String orgId,
        @PathParam("envId") String envId,
        @PathParam("domainId") String domainId,
        @QueryParam("page") @Nullable Integer page,
        @QueryParam("perPage") @Nullable Integer perPage
    ) {
        // A missing or negative page number becomes 0, so page=-3 lists page 0.
        int safePage = page != null && page >= 0 ? page : 0;
        // perPage is clamped into the range 1..200: perPage=0 becomes 1, perPage=500 becomes 200,
        // and an absent value gives 100.
        int safePerPage = perPage == null ? DEFAULT_PER_PAGE : Math.min(Math.max(perPage, 1), MAX_PER_PAGE);
        return IdentityCalls.run(() -> {
            Page<Agent> paged = listAgentsUseCase
                .execute(new ListAgentsUseCase.Input(orgId, envId, domainId, safePage, safePerPage))
                .agents();
            // The page number, size and total in the response come from the use case's result, not
            // from the clamped request values.
            return new PageResponse<>(
                paged.items().stream().map(AgentDtoMapper::toDto).toList(),
                paged.page(),
                paged.perPage(),
                paged.total()
            );
        });
    }

    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AGENT_IDENTITY, acls = RolePermissionAction.CREATE) })
    public Response create(
        @PathParam("orgId") String orgId,
        @PathParam("envId") String envId,
        @PathParam("domainId") String domainId,
        @Context @Nullable UriInfo uriInfo,
        @Valid @NotNull CreateAgentRequest req
    ) {
        // The request body is turned into a new-agent model before the use case runs, and the
        // agent the use case returns is mapped back to a response DTO.
        AgentResponse created = IdentityCalls.run(
            () ->
                AgentDtoMapper.toDto(
                    createAgentUseCase.execute(new CreateAgentUseCase.Input(orgId, envId, domainId, AgentDtoMapper.toNewAgent(req))).agent()
                )
        );
        // When request URI info is available, the Location header is this collection's absolute
        // path plus the new id; otherwise it falls back to a URI made from the id alone.
        URI location =
            (uriInfo != null && created != null)
                ? uriInfo.getAbsolutePathBuilder().path(created.id()).build()
                : URI.create(created != null ? created.id() : "");
        // Replies 201 Created with the Location header set and the created agent as the body.
        return Response.created(location).entity(created).build();
    }

    /**
     * Sub-resource locator; the agentId segment stays in the matched path for AgentResource to
     * read.
     */
    @Path("/{agentId}")
    public AgentResource agent() {
        return resourceContext.getResource(AgentResource.class);
    }
}
