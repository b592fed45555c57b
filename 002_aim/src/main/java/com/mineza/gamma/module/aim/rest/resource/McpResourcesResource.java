/*
 * Serves the CRUD endpoints for MCP resources in the current Gravitee environment, with each
 * handler requiring ENVIRONMENT_AI_CATALOG plus the action that fits the HTTP method. A handler
 * takes the environment id from GraviteeContext, wraps its arguments in one use case's Input, and
 * turns the resulting core McpResource into a McpResourceResponse via toResponse. The catalog and
 * core McpResourceDefinition types are separate classes with the same four fields, copied across
 * by toCoreDefinition and toCatalogDefinition. parentServerId, bound from the path, decides the
 * parent for list, create and update, and InvalidMcpResourceException and
 * McpResourceInUseException are rethrown as BadRequest and Conflict.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.def.McpResourceDefinition;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.error.StudiosInUseDetails;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.McpResourceRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.McpResourceResponse;
import com.mineza.gamma.module.aim.core.mcp_resource.exception.InvalidMcpResourceException;
import com.mineza.gamma.module.aim.core.mcp_resource.exception.McpResourceInUseException;
import com.mineza.gamma.module.aim.core.mcp_resource.model.CreateMcpResourceCommand;
import com.mineza.gamma.module.aim.core.mcp_resource.model.McpResource;
import com.mineza.gamma.module.aim.core.mcp_resource.model.UpdateMcpResourceCommand;
import com.mineza.gamma.module.aim.core.mcp_resource.port.repository.McpResourceRepository;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.CreateMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.DeleteMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.GetMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.ListMcpResourceUseCase;
import com.mineza.gamma.module.aim.core.mcp_resource.use_case.UpdateMcpResourceUseCase;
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

import java.util.UUID;

/**
 * REST surface for MCP resources. See {@link McpPromptsResource} for the sibling pattern.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class McpResourcesResource {

    /**
     * One field per use case; every handler delegates to a single one of them.
     */
    private final CreateMcpResourceUseCase createMcpResourceUseCase;
    private final GetMcpResourceUseCase getMcpResourceUseCase;
    private final ListMcpResourceUseCase listMcpResourceUseCase;
    private final UpdateMcpResourceUseCase updateMcpResourceUseCase;
    private final DeleteMcpResourceUseCase deleteMcpResourceUseCase;

    // Set when mounted under a parent MCP server; takes precedence over a parentId given by the client.
    @PathParam("id")
    private UUID parentServerId;

    /**
     * Plain constructor injection; the handlers depend only on these five use cases and
     * GraviteeContext.
     */
    @Inject
    public McpResourcesResource(
        CreateMcpResourceUseCase createMcpResourceUseCase,
        GetMcpResourceUseCase getMcpResourceUseCase,
        ListMcpResourceUseCase listMcpResourceUseCase,
        UpdateMcpResourceUseCase updateMcpResourceUseCase,
        DeleteMcpResourceUseCase deleteMcpResourceUseCase
    ) {
        this.createMcpResourceUseCase = createMcpResourceUseCase;
        this.getMcpResourceUseCase = getMcpResourceUseCase;
        this.listMcpResourceUseCase = listMcpResourceUseCase;
        this.updateMcpResourceUseCase = updateMcpResourceUseCase;
        this.deleteMcpResourceUseCase = deleteMcpResourceUseCase;
    }

    /**
     * Lists resources matching q, optionally limited to a parent. Page numbers in the reply are
     * echoed from the request and only the total comes from storage: asking for page 1 with
     * perPage 10 when 3 resources match gives PaginationInfo(1, 10, 3).
     */
    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public PageResponse<McpResourceResponse> list(
        @QueryParam("q") String query,
        @QueryParam("parentId") UUID parentIdFilter,
        @BeanParam PaginationParam pagination
    ) {
        final String envId = GraviteeContext.getCurrentEnvironment();
        // With a mount id of A and ?parentId=B the listing is limited to A; with neither present,
        // null is passed down as the parent.
        final UUID effectiveParent = parentServerId != null ? parentServerId : parentIdFilter;

        // The use case receives string ids and the raw query, which is null when q is absent.
        McpResourceRepository.McpResourcePage page = listMcpResourceUseCase
            .execute(
                new ListMcpResourceUseCase.Input(
                    envId,
                    query,
                    effectiveParent != null ? effectiveParent.toString() : null,
                    pagination.getPage(),
                    pagination.getPerPage()
                )
            )
            .page();

        // Maps every stored resource via toResponse; page content and total are taken from the
        // same repository page.
        return new PageResponse<>(
            page
                .content()
                .stream()
                .map(McpResourcesResource::toResponse)
                .toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /**
     * Creates a resource and answers 201 Created with its representation; organization and
     * environment both come from the request context.
     */
    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE }))
    public Response create(McpResourceRequest request) {
        // The only checks done here are a non-null body and definition; all other input errors
        // come back from the use case as InvalidMcpResourceException.
        if (request == null || request.definition() == null) {
            throw BadRequest.of("mcp-resource.input.invalid", "sourceId, parentId and definition are required");
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        // A body parentId only counts when this resource is not mounted under a server.
        final UUID effectiveParent = parentServerId != null ? parentServerId : request.parentId();

        try {
            // sourceId and parent are converted to strings only when present, and the definition
            // is translated to the core model before the use case runs.
            McpResource created = createMcpResourceUseCase.execute(
                new CreateMcpResourceUseCase.Input(
                    new CreateMcpResourceCommand(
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
                .resource();
            return Response.status(Response.Status.CREATED).entity(toResponse(created)).build();
        } catch (InvalidMcpResourceException e) {
            // The domain error code and message pass through unchanged inside the bad-request
            // error.
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @GET
    @Path("/{resourceId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public McpResourceResponse get(@PathParam("resourceId") UUID resourceId) {
        McpResource resource = getMcpResourceUseCase
            .execute(new GetMcpResourceUseCase.Input(GraviteeContext.getCurrentEnvironment(), resourceId.toString()))
            .resource();
        return toResponse(resource);
    }

    @PUT
    @Path("/{resourceId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }))
    public McpResourceResponse update(@PathParam("resourceId") UUID resourceId, McpResourceRequest request) {
        // Rejects a missing body or definition before any use case call.
        if (request == null || request.definition() == null) {
            throw BadRequest.of("mcp-resource.input.invalid", "sourceId and definition are required");
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        // Same precedence as in create: the path's server id overrides request.parentId().
        final UUID effectiveParent = parentServerId != null ? parentServerId : request.parentId();
        try {
            // Builds the update command exactly as create builds its command, with the path id
            // passed beside it in the Input.
            McpResource updated = updateMcpResourceUseCase
                .execute(
                    new UpdateMcpResourceUseCase.Input(
                        envId,
                        resourceId.toString(),
                        new UpdateMcpResourceCommand(
                            request.entityId(),
                            request.sourceId() != null ? request.sourceId().toString() : null,
                            effectiveParent != null ? effectiveParent.toString() : null,
                            request.metadata(),
                            toCoreDefinition(request.definition())
                        )
                    )
                )
                .resource();
            return toResponse(updated);
        } catch (InvalidMcpResourceException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @DELETE
    @Path("/{resourceId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.DELETE }))
    public Response delete(@PathParam("resourceId") UUID resourceId) {
        try {
            deleteMcpResourceUseCase.execute(
                new DeleteMcpResourceUseCase.Input(GraviteeContext.getCurrentEnvironment(), resourceId.toString())
            );
        } catch (McpResourceInUseException e) {
            // StudiosInUseDetails wraps the exception's references, carrying them in the conflict
            // body.
            throw Conflict.of(e.code(), e.getMessage(), StudiosInUseDetails.of(e.references()));
        }
        return Response.noContent().build();
    }

    /**
     * Rebuilds UUIDs from the core string ids, passing null sourceId and parentId through and
     * throwing IllegalArgumentException from UUID.fromString on a malformed value. The qualified
     * id is built by CatalogEntityId.qualify from the type name "mcp-resource" and the slug.
     */
    private static McpResourceResponse toResponse(McpResource r) {
        return new McpResourceResponse(
            UUID.fromString(r.id()),
            CatalogEntityId.qualify("mcp-resource", r.slug()),
            r.slug(),
            r.sourceId() != null ? UUID.fromString(r.sourceId()) : null,
            r.sourceKind(),
            r.parentId() != null ? UUID.fromString(r.parentId()) : null,
            r.environmentId(),
            r.organizationId(),
            r.creationDate(),
            r.updateDate(),
            r.metadata(),
            toCatalogDefinition(r.definition())
        );
    }

    /**
     * Returns null for a null definition; otherwise copies uri, name, description and mimeType
     * into the catalog type.
     */
    private static McpResourceDefinition toCatalogDefinition(com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition def) {
        if (def == null) {
            return null;
        }
        return new McpResourceDefinition(def.uri(), def.name(), def.description(), def.mimeType());
    }

    /**
     * Inverse of toCatalogDefinition, copying the same four fields into the core type; the
     * handlers reject a null definition first, but null still maps to null.
     */
    private static com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition toCoreDefinition(
        McpResourceDefinition def
    ) {
        if (def == null) {
            return null;
        }
        return new com.mineza.gamma.module.aim.core.mcp_resource.model.McpResourceDefinition(
            def.uri(),
            def.name(),
            def.description(),
            def.mimeType()
        );
    }
}
