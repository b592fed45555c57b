/*
 * Exposes the current environment's agent catalog as a JSON REST resource: listing, creating,
 * reading, updating and deleting agents, plus fetching a remote agent card. Each endpoint reads
 * the environment (and, for creation, the organization) from GraviteeContext, wraps the request
 * data in a use case Input, runs the matching injected use case and maps the core result back to
 * REST types. Request definitions pass through toCoreDefinition on the way in. Stored agents pass
 * through toResponse and toCatalogDefinition on the way out, while fetched cards go through
 * toCardDefinition, which fills in defaults. Core exceptions become BadRequest, Conflict or
 * BadGateway errors.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.def.AgentCapabilities;
import com.mineza.gamma.module.aim.catalog.def.AgentDefinition;
import com.mineza.gamma.module.aim.catalog.def.AgentProvider;
import com.mineza.gamma.module.aim.catalog.def.AgentSkill;
import com.mineza.gamma.module.aim.catalog.rest.error.BadGateway;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.AgentRequest;
import com.mineza.gamma.module.aim.catalog.rest.request.FetchAgentCardRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.AgentResponse;
import com.mineza.gamma.module.aim.core.agent.exception.AgentAlreadyExistsException;
import com.mineza.gamma.module.aim.core.agent.exception.AgentCardFetchException;
import com.mineza.gamma.module.aim.core.agent.exception.InvalidAgentException;
import com.mineza.gamma.module.aim.core.agent.model.Agent;
import com.mineza.gamma.module.aim.core.agent.model.AgentCard;
import com.mineza.gamma.module.aim.core.agent.model.AgentCardAuth;
import com.mineza.gamma.module.aim.core.agent.model.CreateAgentCommand;
import com.mineza.gamma.module.aim.core.agent.model.UpdateAgentCommand;
import com.mineza.gamma.module.aim.core.agent.use_case.CreateAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.DeleteAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.FetchAgentCardUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.GetAgentUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.ListAgentsUseCase;
import com.mineza.gamma.module.aim.core.agent.use_case.UpdateAgentUseCase;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

/**
 * The class-level annotations make each endpoint here accept and return JSON bodies, and no method
 * overrides them.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AgentsResource {

    /**
     * There is one use case per endpoint. All six are set once by the constructor and never
     * reassigned, so an instance holds no per-request state.
     */
    private final CreateAgentUseCase createAgentUseCase;
    private final GetAgentUseCase getAgentUseCase;
    private final ListAgentsUseCase listAgentsUseCase;
    private final UpdateAgentUseCase updateAgentUseCase;
    private final DeleteAgentUseCase deleteAgentUseCase;
    private final FetchAgentCardUseCase fetchAgentCardUseCase;

    /**
     * Constructor injection lets the container supply every use case while the fields stay final.
     */
    @Inject
    public AgentsResource(
        CreateAgentUseCase createAgentUseCase,
        GetAgentUseCase getAgentUseCase,
        ListAgentsUseCase listAgentsUseCase,
        UpdateAgentUseCase updateAgentUseCase,
        DeleteAgentUseCase deleteAgentUseCase,
        FetchAgentCardUseCase fetchAgentCardUseCase
    ) {
        this.createAgentUseCase = createAgentUseCase;
        this.getAgentUseCase = getAgentUseCase;
        this.listAgentsUseCase = listAgentsUseCase;
        this.updateAgentUseCase = updateAgentUseCase;
        this.deleteAgentUseCase = deleteAgentUseCase;
        this.fetchAgentCardUseCase = fetchAgentCardUseCase;
    }

    /**
     * Lists the agents of the current environment, optionally filtered by
     * {@code q}. Paginated.
     */
    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public PageResponse<AgentResponse> list(@QueryParam("q") String query, @BeanParam PaginationParam pagination) {
        // The environment comes from the request's GraviteeContext rather than from a parameter,
        // so listing is always scoped to the current environment.
        String envId = GraviteeContext.getCurrentEnvironment();
        // The q text goes to the use case unchanged, including as null when absent. Only the page
        // part of the output is used.
        var page = listAgentsUseCase
            .execute(new ListAgentsUseCase.Input(envId, query, pagination.getPage(), pagination.getPerPage()))
            .page();
        // PaginationInfo echoes the requested page and perPage but takes the total from the use
        // case. For example, page 2 with perPage 20 and 45 matching agents reports page 2, perPage
        // 20 and total 45.
        return new PageResponse<>(
            page.content().stream().map(AgentsResource::toResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /**
     * Creates a new agent definition. Returns 201 with the persisted agent.
     * Rejects duplicates (409) and invalid input (400).
     */
    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE }) })
    public Response create(AgentRequest input) {
        // Only a missing body or a missing definition is rejected here. A null sourceId or
        // entityId is passed on as null.
        if (input == null || input.definition() == null) {
            throw BadRequest.of("agent.input.invalid", "sourceId and definition are required");
        }
        String envId = GraviteeContext.getCurrentEnvironment();
        try {
            // sourceId is turned from a UUID into its string form, or null. The definition is
            // re-mapped to the core type before the command is built, and the organization and
            // environment both come from GraviteeContext.
            var agent = createAgentUseCase.execute(
                    new CreateAgentUseCase.Input(
                        new CreateAgentCommand(
                            input.entityId(),
                            input.sourceId() != null ? input.sourceId().toString() : null,
                            input.metadata(),
                            toCoreDefinition(input.definition())
                        ),
                        GraviteeContext.getCurrentOrganization(),
                        envId
                    )
                ).agent();
            // The response is 201 Created with the mapped agent as its body.
            return Response.status(Response.Status.CREATED).entity(toResponse(agent)).build();
        } catch (AgentAlreadyExistsException e) {
            // Core error codes and messages are forwarded unchanged: a duplicate becomes 409 and
            // invalid data becomes 400. Any other exception propagates as thrown.
            throw Conflict.of(e.code(), e.getMessage());
        } catch (InvalidAgentException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    /**
     * Fetches a remote agent card from the given URL (with optional auth) and
     * returns it mapped as an {@link AgentDefinition}. Invalid url => 400; other
     * fetch failures => 502.
     */
    @POST
    @Path("/_fetchCard")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public AgentDefinition fetchCard(FetchAgentCardRequest input) {
        // A null body, a null url or a whitespace-only url is rejected before any remote call. For
        // example, "   " yields agent.card.invalid_url.
        if (input == null || input.url() == null || input.url().isBlank()) {
            throw BadRequest.of("agent.card.invalid_url", "Agent card url is required");
        }
        try {
            // toAuth carries the optional header and OAuth client-credential settings. The card
            // the use case returns is then completed with defaults by toCardDefinition.
            var card = fetchAgentCardUseCase.execute(
                new FetchAgentCardUseCase.Input(input.url(), toAuth(input))
            ).card();
            return toCardDefinition(card);
        } catch (AgentCardFetchException e) {
            // The exception itself separates an invalid url, reported as a 400 client error, from
            // every other fetch failure, reported as 502.
            throw e.isInvalidUrl() ? BadRequest.of(e.code(), e.getMessage()) : BadGateway.of(e.code(), e.getMessage());
        }
    }

    /** Gets one agent by its entity {@code id}. */
    @GET
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public AgentResponse get(@PathParam("id") UUID id) {
        // The UUID path value is converted to its string form for the lookup. Exceptions from the
        // use case are not translated here.
        var agent = getAgentUseCase.execute(
            new GetAgentUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString())
        ).agent();
        return toResponse(agent);
    }

    /** Updates the agent identified by {@code id}. */
    @PUT
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }) })
    public AgentResponse update(@PathParam("id") UUID id, AgentRequest input) {
        // This is the same guard as in create: only a missing body or definition is rejected.
        if (input == null || input.definition() == null) {
            throw BadRequest.of("agent.input.invalid", "sourceId and definition are required");
        }
        String envId = GraviteeContext.getCurrentEnvironment();
        try {
            // The path id selects the agent to change. The body's entityId travels separately
            // inside the command, and the two are not compared here.
            var agent = updateAgentUseCase.execute(
                    new UpdateAgentUseCase.Input(
                        envId,
                        id.toString(),
                        new UpdateAgentCommand(
                            input.entityId(),
                            input.sourceId() != null ? input.sourceId().toString() : null,
                            input.metadata(),
                            toCoreDefinition(input.definition())
                        )
                    )
                ).agent();
            return toResponse(agent);
        } catch (InvalidAgentException e) {
            // Only InvalidAgentException is translated, to 400; anything else the use case throws
            // propagates.
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    /** Deletes the agent identified by {@code id}; returns 204. */
    @DELETE
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.DELETE }) })
    public Response delete(@PathParam("id") UUID id) {
        // The use case output is ignored. 204 is sent once execute returns without throwing.
        deleteAgentUseCase.execute(new DeleteAgentUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString()));
        return Response.noContent().build();
    }

    // Builds the core AgentCardAuth value object from the fetch card payload.
    private static AgentCardAuth toAuth(FetchAgentCardRequest input) {
        // The header name and value are passed through as given, even when null. The OAuth
        // credentials object is built only when the request carries an oauth block; otherwise it
        // is null.
        var oauth = input.oauth();
        AgentCardAuth.OAuthClientCredentials coreOauth =
            oauth == null
                ? null
                : new AgentCardAuth.OAuthClientCredentials(
                    oauth.clientId(),
                    oauth.clientSecret(),
                    oauth.tokenUrl(),
                    oauth.scope()
                );
        return new AgentCardAuth(input.authHeaderName(), input.authHeaderValue(), coreOauth);
    }

    // Maps the persisted catalog entity to its REST representation, qualifying
    // the slug as an "agent" catalog entity id.
    private static AgentResponse toResponse(Agent agent) {
        // agent.id() must hold a UUID string, or UUID.fromString throws IllegalArgumentException.
        // sourceId and parentId are converted only when present. The slug appears twice: once raw,
        // and once qualified with the "agent" kind by CatalogEntityId.qualify.
        return new AgentResponse(
            UUID.fromString(agent.id()),
            CatalogEntityId.qualify("agent", agent.slug()),
            agent.slug(),
            agent.sourceId() != null ? UUID.fromString(agent.sourceId()) : null,
            agent.sourceKind(),
            agent.parentId() != null ? UUID.fromString(agent.parentId()) : null,
            agent.environmentId(),
            agent.organizationId(),
            agent.creationDate(),
            agent.updateDate(),
            agent.metadata(),
            toCatalogDefinition(agent.definition())
        );
    }

    // The REST DTO types are structurally identical to the core types but are
    // separate classes, so each direction needs an explicit re-mapping of the
    // nested skills/capabilities/provider graph.
    private static AgentDefinition toCatalogDefinition(com.mineza.gamma.module.aim.core.agent.model.AgentDefinition def) {
        // A null definition maps to null. Provider, capabilities and skills are each copied only
        // when present and otherwise stay null, with no defaults substituted, unlike
        // toCardDefinition.
        if (def == null) return null;
        var provider = def.provider() == null
            ? null
            : new AgentProvider(def.provider().organization(), def.provider().url());
        var caps = def.capabilities() == null
            ? null
            : new AgentCapabilities(
                def.capabilities().streaming(),
                def.capabilities().pushNotifications(),
                def.capabilities().stateTransitionHistory()
            );
        // Each skill is rebuilt field by field. List order is kept, and Stream.toList yields an
        // unmodifiable list.
        var skills = def.skills() == null
            ? null
            : def
                .skills()
                .stream()
                .map(s ->
                    new AgentSkill(
                        s.id(),
                        s.name(),
                        s.description(),
                        s.tags(),
                        s.examples(),
                        s.inputModes(),
                        s.outputModes()
                    )
                )
                .toList();
        // Fields are passed positionally in the same order in all three mappers. Adding a
        // definition field means updating toCatalogDefinition, toCoreDefinition and
        // toCardDefinition together.
        return new AgentDefinition(
            def.name(),
            def.description(),
            def.url(),
            provider,
            def.version(),
            def.documentationUrl(),
            caps,
            def.defaultInputModes(),
            def.defaultOutputModes(),
            skills,
            def.securitySchemes(),
            def.security()
        );
    }

    /**
     * This is the inverse of toCatalogDefinition: it turns a request's REST definition into the
     * core model, with the same null handling (an absent nested part stays null) and the same
     * field order.
     */
    private static com.mineza.gamma.module.aim.core.agent.model.AgentDefinition toCoreDefinition(AgentDefinition def) {
        if (def == null) return null;
        var provider = def.provider() == null
            ? null
            : new com.mineza.gamma.module.aim.core.agent.model.AgentProvider(
                def.provider().organization(),
                def.provider().url()
            );
        var caps = def.capabilities() == null
            ? null
            : new com.mineza.gamma.module.aim.core.agent.model.AgentCapabilities(
                def.capabilities().streaming(),
                def.capabilities().pushNotifications(),
                def.capabilities().stateTransitionHistory()
            );
        var skills = def.skills() == null
            ? null
            : def
                .skills()
                .stream()
                .map(s ->
                    new com.mineza.gamma.module.aim.core.agent.model.AgentSkill(
                        s.id(),
                        s.name(),
                        s.description(),
                        s.tags(),
                        s.examples(),
                        s.inputModes(),
                        s.outputModes()
                    )
                )
                .toList();
        return new com.mineza.gamma.module.aim.core.agent.model.AgentDefinition(
            def.name(),
            def.description(),
            def.url(),
            provider,
            def.version(),
            def.documentationUrl(),
            caps,
            def.defaultInputModes(),
            def.defaultOutputModes(),
            skills,
            def.securitySchemes(),
            def.security()
        );
    }

    // Maps a fetched AgentCard to an AgentDefinition, substituting defaults for
    // missing capabilities, skills, version and input/output modes.
    private static AgentDefinition toCardDefinition(AgentCard card) {
        // Provider is the only nested part left null when the card lacks it.
        var provider = card.provider() == null
            ? null
            : new AgentProvider(
                card.provider().organization(),
                card.provider().url()
            );
        // A card without capabilities is treated as supporting none of them, giving
        // AgentCapabilities(false, false, false).
        var caps = card.capabilities() == null
            ? new AgentCapabilities(false, false, false)
            : new AgentCapabilities(
                card.capabilities().streaming(),
                card.capabilities().pushNotifications(),
                card.capabilities().stateTransitionHistory()
            );
        // Missing skills become an empty list, so fetchCard callers receive [] rather than null.
        var skills = card.skills() == null
            ? List.<AgentSkill>of()
            : card
                .skills()
                .stream()
                .map(s ->
                    new AgentSkill(
                        s.id(),
                        s.name(),
                        s.description(),
                        s.tags(),
                        s.examples(),
                        s.inputModes(),
                        s.outputModes()
                    )
                )
                .toList();
        // Version falls back to "" and both default mode lists fall back to empty lists. Name,
        // description, url, documentationUrl, securitySchemes and security pass through untouched,
        // so they may still be null.
        return new AgentDefinition(
            card.name(),
            card.description(),
            card.url(),
            provider,
            card.version() == null ? "" : card.version(),
            card.documentationUrl(),
            caps,
            card.defaultInputModes() == null ? List.of() : card.defaultInputModes(),
            card.defaultOutputModes() == null ? List.of() : card.defaultOutputModes(),
            skills,
            card.securitySchemes(),
            card.security()
        );
    }
}
