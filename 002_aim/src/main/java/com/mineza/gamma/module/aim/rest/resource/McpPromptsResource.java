/*
 * Exposes JAX-RS list, create, get, update and delete endpoints for MCP prompts within the current
 * Gravitee environment, each guarded by the ENVIRONMENT_AI_CATALOG permission with the matching
 * action. Every handler reads the environment id from GraviteeContext, builds an Input record for
 * one use case, and maps the returned core McpPrompt to a McpPromptResponse through toResponse.
 * Request and response definitions use catalog-side types that share names with the core model, so
 * toCoreDefinition and toCatalogDefinition copy between them field by field. The injected
 * parentServerId is read by list, create and update to pick the parent, and domain exceptions are
 * rethrown as BadRequest or Conflict.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.def.McpPromptDefinition;
import com.mineza.gamma.module.aim.catalog.def.PromptArgument;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.error.StudiosInUseDetails;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.McpPromptRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.McpPromptResponse;
import com.mineza.gamma.module.aim.core.mcp_prompt.exception.InvalidMcpPromptException;
import com.mineza.gamma.module.aim.core.mcp_prompt.exception.McpPromptInUseException;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.CreateMcpPromptCommand;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPrompt;
import com.mineza.gamma.module.aim.core.mcp_prompt.model.UpdateMcpPromptCommand;
import com.mineza.gamma.module.aim.core.mcp_prompt.port.repository.McpPromptRepository;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.CreateMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.DeleteMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.GetMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.ListMcpPromptUseCase;
import com.mineza.gamma.module.aim.core.mcp_prompt.use_case.UpdateMcpPromptUseCase;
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
 * REST surface for MCP prompts, usable both standalone and scoped under a parent MCP server.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class McpPromptsResource {

    /**
     * Each endpoint calls exactly one of these use cases; the resource holds no other
     * collaborators.
     */
    private final CreateMcpPromptUseCase createMcpPromptUseCase;
    private final GetMcpPromptUseCase getMcpPromptUseCase;
    private final ListMcpPromptUseCase listMcpPromptUseCase;
    private final UpdateMcpPromptUseCase updateMcpPromptUseCase;
    private final DeleteMcpPromptUseCase deleteMcpPromptUseCase;

    // Set when mounted under a parent MCP server; takes precedence over a parentId given by the client.
    @PathParam("id")
    private UUID parentServerId;

    /**
     * The container supplies all five use cases; the constructor only stores them and checks
     * nothing.
     */
    @Inject
    public McpPromptsResource(
        CreateMcpPromptUseCase createMcpPromptUseCase,
        GetMcpPromptUseCase getMcpPromptUseCase,
        ListMcpPromptUseCase listMcpPromptUseCase,
        UpdateMcpPromptUseCase updateMcpPromptUseCase,
        DeleteMcpPromptUseCase deleteMcpPromptUseCase
    ) {
        this.createMcpPromptUseCase = createMcpPromptUseCase;
        this.getMcpPromptUseCase = getMcpPromptUseCase;
        this.listMcpPromptUseCase = listMcpPromptUseCase;
        this.updateMcpPromptUseCase = updateMcpPromptUseCase;
        this.deleteMcpPromptUseCase = deleteMcpPromptUseCase;
    }

    /**
     * Paged search filtered by free-text q and an optional parent. The page and perPage values
     * echoed in PaginationInfo come from the request, while the total comes from the repository
     * page; for page=2, perPage=20 and 45 matching prompts the response carries (2, 20, 45)
     * alongside whatever content the use case returned.
     */
    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public PageResponse<McpPromptResponse> list(
        @QueryParam("q") String query,
        @QueryParam("parentId") UUID parentIdFilter,
        @BeanParam PaginationParam pagination
    ) {
        final String envId = GraviteeContext.getCurrentEnvironment();
        // Under server A, a request with ?parentId=B still lists A's prompts; when neither value
        // is present the use case receives null for the parent.
        final UUID effectiveParent = parentServerId != null ? parentServerId : parentIdFilter;

        // UUIDs are turned into strings because the use case Input takes string ids; the q string
        // is passed unchanged, null included.
        McpPromptRepository.McpPromptPage page = listMcpPromptUseCase
            .execute(
                new ListMcpPromptUseCase.Input(
                    envId,
                    query,
                    effectiveParent != null ? effectiveParent.toString() : null,
                    pagination.getPage(),
                    pagination.getPerPage()
                )
            )
            .page();

        // Each core prompt goes through toResponse, so an empty page yields an empty list paired
        // with the repository's total.
        return new PageResponse<>(
            page
                .content()
                .stream()
                .map(McpPromptsResource::toResponse)
                .toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /**
     * Returns 201 Created with the stored prompt as body; the organization id, which update never
     * sends, is taken from the context here.
     */
    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE }))
    public Response create(McpPromptRequest request) {
        // Only a missing body or definition is rejected here; every other field, including
        // entityId, reaches the use case, which reports bad input through
        // InvalidMcpPromptException.
        if (request == null || request.definition() == null) {
            throw BadRequest.of("mcp-prompt.input.invalid", "sourceId, parentId and definition are required");
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        // For example, a POST under server A whose body names parent B stores A as the parent.
        final UUID effectiveParent = parentServerId != null ? parentServerId : request.parentId();

        try {
            // Absent UUIDs become null strings rather than failing, and the definition is
            // converted into the core type before the command is built.
            McpPrompt created = createMcpPromptUseCase.execute(
                new CreateMcpPromptUseCase.Input(
                    new CreateMcpPromptCommand(
                        request.entityId(),
                        request.sourceId() != null ? request.sourceId().toString() : null,
                        effectiveParent != null ? effectiveParent.toString() : null,
                        request.metadata(),
                        toCoreDefinition(request.definition())
                    ),
                    GraviteeContext.getCurrentOrganization(),
                    envId
                )
            )
                .prompt();
            return Response.status(Response.Status.CREATED).entity(toResponse(created)).build();
        } catch (InvalidMcpPromptException e) {
            // Keeps the use case's error code and message so the client sees the domain reason
            // with a bad-request status.
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @GET
    @Path("/{promptId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public McpPromptResponse get(@PathParam("promptId") UUID promptId) {
        McpPrompt prompt = getMcpPromptUseCase
            .execute(new GetMcpPromptUseCase.Input(GraviteeContext.getCurrentEnvironment(), promptId.toString()))
            .prompt();
        return toResponse(prompt);
    }

    @PUT
    @Path("/{promptId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }))
    public McpPromptResponse update(@PathParam("promptId") UUID promptId, McpPromptRequest request) {
        // Same guard as create, with its own message; any further validation is left to the use
        // case.
        if (request == null || request.definition() == null) {
            throw BadRequest.of("mcp-prompt.input.invalid", "sourceId and definition are required");
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        // Same precedence as in create: the path's server id overrides request.parentId().
        final UUID effectiveParent = parentServerId != null ? parentServerId : request.parentId();
        try {
            // The command has the same shape as the create command, so absent ids and the
            // definition are converted the same way.
            McpPrompt updated = updateMcpPromptUseCase
                .execute(
                    new UpdateMcpPromptUseCase.Input(
                        envId,
                        promptId.toString(),
                        new UpdateMcpPromptCommand(
                            request.entityId(),
                            request.sourceId() != null ? request.sourceId().toString() : null,
                            effectiveParent != null ? effectiveParent.toString() : null,
                            request.metadata(),
                            toCoreDefinition(request.definition())
                        )
                    )
                )
                .prompt();
            return toResponse(updated);
        } catch (InvalidMcpPromptException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @DELETE
    @Path("/{promptId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.DELETE }))
    public Response delete(@PathParam("promptId") UUID promptId) {
        try {
            deleteMcpPromptUseCase.execute(new DeleteMcpPromptUseCase.Input(GraviteeContext.getCurrentEnvironment(), promptId.toString()));
        } catch (McpPromptInUseException e) {
            // The exception's references are wrapped in StudiosInUseDetails so the conflict body
            // lists what still uses the prompt.
            throw Conflict.of(e.code(), e.getMessage(), StudiosInUseDetails.of(e.references()));
        }
        return Response.noContent().build();
    }

    /**
     * Converts string ids back to UUIDs: id is required, while sourceId and parentId may be null
     * and stay null, and UUID.fromString throws IllegalArgumentException on a malformed value. The
     * public id is qualified from the fixed type name "mcp-prompt" and the slug, and the slug is
     * also returned on its own.
     */
    private static McpPromptResponse toResponse(McpPrompt p) {
        return new McpPromptResponse(
            UUID.fromString(p.id()),
            CatalogEntityId.qualify("mcp-prompt", p.slug()),
            p.slug(),
            p.sourceId() != null ? UUID.fromString(p.sourceId()) : null,
            p.sourceKind(),
            p.parentId() != null ? UUID.fromString(p.parentId()) : null,
            p.environmentId(),
            p.organizationId(),
            p.creationDate(),
            p.updateDate(),
            p.metadata(),
            toCatalogDefinition(p.definition())
        );
    }

    /**
     * Null in, null out; a null argument list also stays null instead of becoming empty, so absent
     * and empty lists remain distinct in the response.
     */
    private static McpPromptDefinition toCatalogDefinition(com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition def) {
        if (def == null) {
            return null;
        }
        List<PromptArgument> args = def.arguments() == null
            ? null
            : def.arguments().stream().map(a -> new PromptArgument(a.name(), a.description(), a.required())).toList();
        return new McpPromptDefinition(def.name(), def.description(), args);
    }

    /**
     * Inverse of toCatalogDefinition; the handlers reject a null definition before calling it, yet
     * null still maps to null here.
     */
    private static com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition toCoreDefinition(
        McpPromptDefinition def
    ) {
        if (def == null) {
            return null;
        }
        // Each argument's name, description and required flag are copied one to one, and toList
        // keeps the original order.
        List<com.mineza.gamma.module.aim.core.mcp_prompt.model.PromptArgument> args = def.arguments() == null
            ? null
            : def
                .arguments()
                .stream()
                .map(a ->
                    new com.mineza.gamma.module.aim.core.mcp_prompt.model.PromptArgument(a.name(), a.description(), a.required())
                )
                .toList();
        return new com.mineza.gamma.module.aim.core.mcp_prompt.model.McpPromptDefinition(def.name(), def.description(), args);
    }
}
