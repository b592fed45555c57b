/*
 * Serves the MCP server catalog of the current environment over JAX-RS: it lists, creates, reads,
 * updates and deletes entries, and routes `/{id}/tools`, `/{id}/prompts` and `/{id}/resources` to
 * sub-resources. Each handler reads the environment from GraviteeContext, plus the organization on
 * writes. It converts the request DTO into core command objects through toCoreDefinition and
 * toCoreExtensions, runs one use case and maps the returned McpServer back through toResponse.
 * Core exceptions are translated on the way out: InvalidMcpServerException becomes BadRequest on
 * create and update, and McpServerInUseException becomes Conflict on delete.
 */
package com.mineza.gamma.module.aim.rest.resource;

import static io.gravitee.rest.api.model.permissions.RolePermission.ENVIRONMENT_AI_CATALOG;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.error.StudiosInUseDetails;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.McpServerRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.McpServerResponse;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioServerVersionsSyncDomainService;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerInUseException;
import com.mineza.gamma.module.aim.core.mcp_server.model.CreateMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerDefinition;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.model.ServerInfo;
import com.mineza.gamma.module.aim.core.mcp_server.model.UpdateMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.CreateMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DeleteMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.GetMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ListMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.UpdateMcpServerUseCase;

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
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class McpServersResource {

    private final CreateMcpServerUseCase createMcpServerUseCase;
    private final GetMcpServerUseCase getMcpServerUseCase;
    private final ListMcpServerUseCase listMcpServerUseCase;
    private final UpdateMcpServerUseCase updateMcpServerUseCase;
    private final DeleteMcpServerUseCase deleteMcpServerUseCase;

    /**
     * Used only by the three sub-resource locators, so the returned resource objects come from
     * JAX-RS with their own injection instead of being built with new.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Read only by currentUserId, which copes with this field being null.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    public McpServersResource(
        final CreateMcpServerUseCase createMcpServerUseCase,
        final GetMcpServerUseCase getMcpServerUseCase,
        final ListMcpServerUseCase listMcpServerUseCase,
        final UpdateMcpServerUseCase updateMcpServerUseCase,
        final DeleteMcpServerUseCase deleteMcpServerUseCase
    ) {
        this.createMcpServerUseCase = createMcpServerUseCase;
        this.getMcpServerUseCase = getMcpServerUseCase;
        this.listMcpServerUseCase = listMcpServerUseCase;
        this.updateMcpServerUseCase = updateMcpServerUseCase;
        this.deleteMcpServerUseCase = deleteMcpServerUseCase;
    }

    @GET
    @Permissions({ @Permission(value = ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public PageResponse<McpServerResponse> list(@QueryParam("q") String query, @BeanParam PaginationParam pagination) {
        // The environment comes from GraviteeContext, not from the request, so only servers of the
        // environment bound to the call are listed. Page and perPage are passed to the use case
        // and copied unchanged into PaginationInfo, while the total comes from the result page.
        // For example, page 2 and perPage 10 with 35 matches gives PaginationInfo(2, 10, 35) and
        // at most 10 items. A missing q is passed on as null.
        final String envId = GraviteeContext.getCurrentEnvironment();
        final var page = listMcpServerUseCase
            .execute(new ListMcpServerUseCase.Input(envId, query, pagination.getPage(), pagination.getPerPage()))
            .page();
        return new PageResponse<>(
            page.content().stream().map(McpServersResource::toResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    @POST
    @Permissions({ @Permission(value = ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.CREATE) })
    public Response create(McpServerRequest input) {
        // A missing body, definition or extensions is rejected before any use case runs. entityId,
        // sourceId and metadata are not checked here and go on even when null.
        if (input == null || input.definition() == null || input.extensions() == null) {
            throw BadRequest.of("mcp-server.input.invalid", "sourceId, definition and extensions are required");
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        try {
            // sourceId is turned into a string only when present, so a null sourceId reaches the
            // command as null and not as the text "null". Organization, environment and user id
            // wrap the command, and the user id may be null (see currentUserId).
            final McpServer created = createMcpServerUseCase
                .execute(
                    new CreateMcpServerUseCase.Input(
                        new CreateMcpServerCommand(
                            input.entityId(),
                            input.sourceId() != null ? input.sourceId().toString() : null,
                            input.metadata(),
                            toCoreDefinition(input.definition()),
                            toCoreExtensions(input.extensions())
                        ),
                        GraviteeContext.getCurrentOrganization(),
                        envId,
                        currentUserId()
                    )
                )
                .server();
            // Replies with status CREATED and the mapped server as the body; no Location header is
            // set here.
            return Response.status(Response.Status.CREATED).entity(toResponse(created)).build();
        } catch (InvalidMcpServerException e) {
            // Only InvalidMcpServerException is translated, keeping its code and message. Any
            // other exception from the use case propagates unchanged.
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @GET
    @Path("/{id}")
    @Permissions({ @Permission(value = ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public McpServerResponse get(@PathParam("id") UUID id) {
        // JAX-RS has already parsed the id as a UUID, so a malformed id never reaches the use
        // case. The id is passed on in string form together with the current environment.
        final McpServer server = getMcpServerUseCase
            .execute(new GetMcpServerUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString()))
            .server();
        return toResponse(server);
    }

    @PUT
    @Path("/{id}")
    @Permissions({ @Permission(value = ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE) })
    public McpServerResponse update(@PathParam("id") UUID id, McpServerRequest input) {
        // Same guard as in create. The server to update is chosen by the path id, not by anything
        // in the body.
        if (input == null || input.definition() == null || input.extensions() == null) {
            throw BadRequest.of("mcp-server.input.invalid", "sourceId, definition and extensions are required");
        }
        try {
            final var output = updateMcpServerUseCase.execute(
                new UpdateMcpServerUseCase.Input(
                    GraviteeContext.getCurrentOrganization(),
                    GraviteeContext.getCurrentEnvironment(),
                    currentUserId(),
                    id.toString(),
                    new UpdateMcpServerCommand(
                        input.entityId(),
                        input.sourceId() != null ? input.sourceId().toString() : null,
                        input.metadata(),
                        toCoreDefinition(input.definition()),
                        toCoreExtensions(input.extensions())
                    )
                )
            );
            // The reply carries the updated server plus the studio sync counts when the use case
            // reports a sync result. With no result, withStudioSync receives null.
            return toResponse(output.server()).withStudioSync(toStudioSync(output.studioSync()));
        } catch (InvalidMcpServerException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @DELETE
    @Path("/{id}")
    @Permissions({ @Permission(value = ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.DELETE) })
    public Response delete(@PathParam("id") UUID id) {
        try {
            // On success the reply is No Content, with no body.
            deleteMcpServerUseCase.execute(
                new DeleteMcpServerUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString())
            );
            return Response.noContent().build();
        } catch (McpServerInUseException e) {
            // A server still in use becomes Conflict, with the exception's references carried
            // along as StudiosInUseDetails.
            throw Conflict.of(e.code(), e.getMessage(), StudiosInUseDetails.of(e.references()));
        }
    }

    /**
     * Sub-resource locator: it has no HTTP method annotation, so JAX-RS hands the rest of the path
     * to the returned McpToolsResource, and the {id} segment stays available to it as a path
     * parameter.
     */
    @Path("/{id}/tools")
    public McpToolsResource tools() {
        return resourceContext.getResource(McpToolsResource.class);
    }

    /**
     * Same locator pattern, for prompts.
     */
    @Path("/{id}/prompts")
    public McpPromptsResource prompts() {
        return resourceContext.getResource(McpPromptsResource.class);
    }

    /**
     * Same locator pattern, for resources.
     */
    @Path("/{id}/resources")
    public McpResourcesResource resources() {
        return resourceContext.getResource(McpResourcesResource.class);
    }

    /**
     * Returns the principal's name, or null when there is no security context or no principal.
     * Unlike getPrincipal in McpStudioResource, it never throws.
     */
    private String currentUserId() {
        final var principal = securityContext != null ? securityContext.getUserPrincipal() : null;
        return principal != null ? principal.getName() : null;
    }

    private static McpServerResponse.@Nullable StudioSync toStudioSync(
        final McpStudioServerVersionsSyncDomainService.@Nullable Result sync
    ) {
        // Only counts are exposed, not the ids. For example, 2 redeployed, 1 undeployed and 0
        // failed studio ids give StudioSync(2, 1, 0), and a null result maps to null.
        return sync == null
            ? null
            : new McpServerResponse.StudioSync(
                sync.redeployedStudioIds().size(),
                sync.undeployedStudioIds().size(),
                sync.failedStudioIds().size()
            );
    }

    private static McpServerResponse toResponse(McpServer server) {
        return McpServerResponse.fromCoreServer(server);
    }

    /**
     * Copies the catalog definition DTO into the core model field by field. A null definition or a
     * null serverInfo stays null rather than becoming an empty object.
     */
    private static McpServerDefinition toCoreDefinition(
        com.mineza.gamma.module.aim.catalog.def.McpServerDefinition def
    ) {
        if (def == null) {
            return null;
        }
        final ServerInfo serverInfo = def.serverInfo() == null
            ? null
            : new ServerInfo(def.serverInfo().name(), def.serverInfo().version());
        return new McpServerDefinition(serverInfo, def.protocolVersion(), def.capabilities(), def.instructions());
    }

    /**
     * Passes all thirteen extension fields positionally, including the auth header value and the
     * OAuth client secret. The argument order must therefore match the core constructor, and a new
     * field on either type needs this call updated. Null input maps to null.
     */
    private static McpServerExtensions toCoreExtensions(
        com.mineza.gamma.module.aim.catalog.def.McpServerExtensions ext
    ) {
        if (ext == null) {
            return null;
        }
        return new McpServerExtensions(
            ext.description(),
            ext.transport(),
            ext.endpoint(),
            ext.type(),
            ext.authType(),
            ext.authHeaderName(),
            ext.authHeaderValue(),
            ext.oauthClientId(),
            ext.oauthTokenUrl(),
            ext.oauthScope(),
            ext.oauthClientSecret(),
            ext.protocolVersions(),
            ext.sharedConfiguration()
        );
    }
}
