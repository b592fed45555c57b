/*
 * Serves HTTP endpoints that list, read, create, update, delete and bulk-import MCP tools within
 * the current environment. Each handler takes the environment (and, for create and import, the
 * organization) from GraviteeContext, builds one core command or input, runs a single use case,
 * and maps the resulting core McpTool to the catalog model and then to the response DTO. The
 * parent server id comes from the injected path field when present, otherwise from the query
 * string or request body. Domain exceptions become HTTP errors: duplicates give 409, invalid input
 * gives 400, non-importable APIs get their own error, and in-use tools give 409 with reference
 * details.
 */
package com.mineza.gamma.module.aim.rest.resource;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.mineza.gamma.module.aim.catalog.rest.error.ApiNotImportable;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.ImportMcpToolsRequest;
import com.mineza.gamma.module.aim.catalog.rest.request.McpToolRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.ImportMcpToolsResponse;
import com.mineza.gamma.module.aim.catalog.rest.response.McpToolResponse;
import com.mineza.gamma.module.aim.core.apim_api.exception.ApiNotImportableException;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.InvalidMcpToolException;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp_tool.exception.McpToolInUseException;
import com.mineza.gamma.module.aim.core.mcp_tool.model.CreateMcpToolCommand;
import com.mineza.gamma.module.aim.core.mcp_tool.model.ImportMcpToolsCommand;
import com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool;
import com.mineza.gamma.module.aim.core.mcp_tool.model.UpdateMcpToolCommand;
import com.mineza.gamma.module.aim.core.mcp_tool.port.repository.McpToolRepository;
import com.mineza.gamma.module.aim.core.mcp_tool.port.service_provider.ToolReferenceChecker;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.CreateMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.DeleteMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.GetMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.ImportMcpToolsFromApisUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.ListMcpToolUseCase;
import com.mineza.gamma.module.aim.core.mcp_tool.use_case.UpdateMcpToolUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.UUID;

/**
 * REST resource for MCP tools, both generic ({@code standard}) and API-sourced ({@code api}),
 * discriminated by {@code sourceKind}.
 *
 * <p>{@code parentId} points at the MCP server a tool is attached to.
 *
 * <ul>
 *   <li>{@link #list} — environment-scoped, paginated; optional {@code ?q=} query and
 *       {@code ?parentId=} filter by parent server.</li>
 *   <li>{@link #get}, {@link #update}, {@link #delete} — by tool id.</li>
 *   <li>{@link #create} — generic tool creation.</li>
 *   <li>{@link #importTools} — importer for API-sourced tools.</li>
 * </ul>
 */
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class McpToolsResource {

    /**
     * Each handler below calls exactly one of these use cases, so adding an endpoint usually means
     * adding one more injected use case here.
     */
    private final CreateMcpToolUseCase createMcpToolUseCase;
    private final GetMcpToolUseCase getMcpToolUseCase;
    private final ListMcpToolUseCase listMcpToolUseCase;
    private final UpdateMcpToolUseCase updateMcpToolUseCase;
    private final DeleteMcpToolUseCase deleteMcpToolUseCase;
    private final ImportMcpToolsFromApisUseCase importMcpToolsFromApisUseCase;

    /*
     * Parent MCP server id taken from the path when this resource is reached as a sub-resource;
     * null otherwise.
     */
    @PathParam("id")
    private UUID parentServerId;

    /**
     * The use cases arrive through the constructor, while parentServerId is filled in separately
     * by the JAX-RS runtime from the request path.
     */
    @Inject
    public McpToolsResource(
        CreateMcpToolUseCase createMcpToolUseCase,
        GetMcpToolUseCase getMcpToolUseCase,
        ListMcpToolUseCase listMcpToolUseCase,
        UpdateMcpToolUseCase updateMcpToolUseCase,
        DeleteMcpToolUseCase deleteMcpToolUseCase,
        ImportMcpToolsFromApisUseCase importMcpToolsFromApisUseCase
    ) {
        this.createMcpToolUseCase = createMcpToolUseCase;
        this.getMcpToolUseCase = getMcpToolUseCase;
        this.listMcpToolUseCase = listMcpToolUseCase;
        this.updateMcpToolUseCase = updateMcpToolUseCase;
        this.deleteMcpToolUseCase = deleteMcpToolUseCase;
        this.importMcpToolsFromApisUseCase = importMcpToolsFromApisUseCase;
    }

    /**
     * The listing always covers the caller's current environment and needs READ on the environment
     * AI catalog.
     */
    @GET
    @Permissions({
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ })
    })
    public PageResponse<McpToolResponse> list(
        @QueryParam("q") String query,
        @QueryParam("parentId") UUID parentIdFilter,
        @BeanParam PaginationParam pagination
    ) {
        // The environment is never taken from the request, so a caller cannot list tools from
        // another environment by passing parameters.
        final String envId = GraviteeContext.getCurrentEnvironment();
        // Path-supplied parent (sub-resource) wins over the query-param fallback.
        final UUID effectiveParent = parentServerId != null ? parentServerId : parentIdFilter;
        // The parent reaches the use case as a String, and it is null only when neither the path
        // nor ?parentId= supplies one. The query text and page numbers are passed through
        // unchanged.
        McpToolRepository.McpToolPage page = listMcpToolUseCase
            .execute(
                new ListMcpToolUseCase.Input(
                    envId,
                    query,
                    effectiveParent != null ? effectiveParent.toString() : null,
                    pagination.getPage(),
                    pagination.getPerPage()
                )
            )
            .page();
        // The pagination block echoes the requested page and perPage and only takes the total from
        // the repository page. For example, page 2, perPage 20 and totalElements 45 yield
        // PaginationInfo(2, 20, 45), whatever number of items the content holds.
        return new PageResponse<>(
            page.content().stream().map(McpToolsResource::toResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /**
     * Creation needs CREATE on the environment AI catalog and returns 201 with the stored tool.
     */
    @POST
    @Permissions({
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE })
    })
    public Response create(McpToolRequest input) {
        // This is the only check done in the resource. toCoreDefinition turns a null definition
        // into null, so without this guard a missing definition would reach the core command
        // silently.
        if (input == null || input.definition() == null) {
            throw BadRequest.of("mcp-tool.input.invalid", "sourceId, parentId and definition are required");
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        // As in list, the server id from the path takes priority, so a body parentId is ignored
        // when the tool is created through a server's sub-path.
        final UUID parentId = parentServerId != null ? parentServerId : input.parentId();
        try {
            // UUIDs are turned into strings for the core command, and null sourceId or parentId
            // stays null. The organization and environment always come from GraviteeContext, never
            // from the body.
            McpTool created = createMcpToolUseCase
                .execute(
                    new CreateMcpToolUseCase.Input(
                        new CreateMcpToolCommand(
                            input.entityId(),
                            input.sourceId() != null ? input.sourceId().toString() : null,
                            parentId != null ? parentId.toString() : null,
                            input.metadata(),
                            toCoreDefinition(input.definition()),
                            toCoreExtensions(input.extensions())
                        ),
                        GraviteeContext.getCurrentOrganization(),
                        envId
                    )
                )
                .tool();
            // The response body is built by the same toResponse mapping that list, get and update
            // use, so every endpoint returns the same tool shape.
            return Response.status(Response.Status.CREATED).entity(toResponse(created)).build();
        } catch (McpToolAlreadyExistsException e) {
            // The core exception's own code and message are forwarded, so clients see the domain
            // error code inside the 409 or 400 body.
            throw Conflict.of(e.code(), e.getMessage());
        } catch (InvalidMcpToolException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    /**
     * {@code POST /_importFromApis} — materialise {@code api}-sourced MCP tools from a batch of
     * API sources and tool descriptors.
     */
    @POST
    @Path("/_importFromApis")
    @Permissions({
        // Importing also needs CREATE, the same permission as single-tool creation.
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE })
    })
    public Response importTools(@Valid ImportMcpToolsRequest input, @Context SecurityContext securityContext) {
        // A missing body is rejected here with its own error code before sources() or tools() are
        // read.
        if (input == null) {
            throw BadRequest.of("mcp-tool.import.invalid", "request body is required");
        }
        // Unlike the other endpoints, import also passes the calling user, derived from the JAX-RS
        // SecurityContext through RequestUser.of.
        final String envId = GraviteeContext.getCurrentEnvironment();
        try {
            // Sources and tools are converted one by one through the mapping helpers and kept in
            // request order. The use case returns the list of created core tools.
            List<McpTool> created = importMcpToolsFromApisUseCase
                .execute(
                    new ImportMcpToolsFromApisUseCase.Input(
                        new ImportMcpToolsCommand(
                            input.sources().stream().map(McpToolsResource::toCoreImportSource).toList(),
                            input.tools().stream().map(McpToolsResource::toCoreImportTool).toList()
                        ),
                        GraviteeContext.getCurrentOrganization(),
                        envId,
                        RequestUser.of(securityContext)
                    )
                )
                .tools();
            // ImportMcpToolsResponse.fromCore takes catalog-model tools, so this path uses
            // toCatalog directly instead of toResponse.
            return Response
                .status(Response.Status.CREATED)
                .entity(ImportMcpToolsResponse.fromCore(created.stream().map(McpToolsResource::toCatalog).toList()))
                .build();
        } catch (ApiNotImportableException e) {
            // A non-importable API is turned into its dedicated error from the whole exception,
            // not just from its code and message. The other two exceptions are mapped as in
            // create.
            throw ApiNotImportable.of(e);
        } catch (McpToolAlreadyExistsException e) {
            throw Conflict.of(e.code(), e.getMessage());
        } catch (InvalidMcpToolException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    /**
     * Tools are fetched by id within the current environment, with READ permission.
     */
    @GET
    @Path("/{toolId}")
    @Permissions({
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ })
    })
    public McpToolResponse get(@PathParam("toolId") UUID toolId) {
        // The UUID parsed by JAX-RS is passed to the core as a string, together with the
        // environment id, so the lookup is scoped to both.
        McpTool tool = getMcpToolUseCase
            .execute(new GetMcpToolUseCase.Input(GraviteeContext.getCurrentEnvironment(), toolId.toString()))
            .tool();
        return toResponse(tool);
    }

    @PUT
    @Path("/{toolId}")
    @Permissions({
        // Updating needs UPDATE permission and answers with the updated tool as the entity, which
        // gives a 200 status.
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE })
    })
    public McpToolResponse update(@PathParam("toolId") UUID toolId, McpToolRequest input) {
        // Same check as create, but no parent is required. As in create, the path's server id
        // overrides input.parentId().
        if (input == null || input.definition() == null) {
            throw BadRequest.of("mcp-tool.input.invalid", "sourceId and definition are required");
        }
        // The environment comes from the context, while the tool to change is identified only by
        // toolId from the path.
        final String envId = GraviteeContext.getCurrentEnvironment();
        final UUID effectiveParent = parentServerId != null ? parentServerId : input.parentId();
        try {
            // The command carries the full set of editable fields, built exactly as in create.
            // Nullable UUIDs become null strings, and definition and extensions go through the
            // core mapping helpers.
            McpTool updated = updateMcpToolUseCase
                .execute(
                    new UpdateMcpToolUseCase.Input(
                        envId,
                        toolId.toString(),
                        new UpdateMcpToolCommand(
                            input.entityId(),
                            input.sourceId() != null ? input.sourceId().toString() : null,
                            effectiveParent != null ? effectiveParent.toString() : null,
                            input.metadata(),
                            toCoreDefinition(input.definition()),
                            toCoreExtensions(input.extensions())
                        )
                    )
                )
                .tool();
            // Duplicate and invalid-input failures below are mapped the same way as in create.
            return toResponse(updated);
        } catch (McpToolAlreadyExistsException e) {
            throw Conflict.of(e.code(), e.getMessage());
        } catch (InvalidMcpToolException e) {
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    /**
     * Deletes the tool through {@link DeleteMcpToolUseCase}.
     *
     * <p>Catches {@link McpToolInUseException} and maps it to a 409 with a body of shape
     * {@code { code, message, details: { count, references } }}.
     */
    @DELETE
    @Path("/{toolId}")
    @Permissions({
        // Deletion needs DELETE permission on the environment AI catalog.
        @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.DELETE })
    })
    public Response delete(@PathParam("toolId") UUID toolId) {
        try {
            // The tool is identified by the environment from the context plus the id from the
            // path.
            deleteMcpToolUseCase.execute(new DeleteMcpToolUseCase.Input(GraviteeContext.getCurrentEnvironment(), toolId.toString()));
            // A successful delete returns 204 with no body.
            return Response.noContent().build();
        } catch (McpToolInUseException e) {
            // inUse builds the exception, and it is thrown here so that JAX-RS turns it into the
            // 409 response.
            throw inUse(e);
        }
    }

    /**
     * Maps a delete-guard refusal to a 409 conflict listing the referencing MCP proxies.
     */
    public static ClientErrorException inUse(McpToolInUseException e) {
        // The count is the size of the reference list, and it also picks singular or plural. One
        // reference gives "referenced by 1 MCP proxy", three give "referenced by 3 MCP proxies".
        int count = e.references().size();
        String message =
            "This tool is referenced by " +
            count +
            " MCP " +
            (count == 1 ? "proxy" : "proxies") +
            " and cannot be deleted.";
        // The domain code is kept, the message is replaced with the readable sentence above, and
        // the full reference list is attached as details.
        return Conflict.of(e.code(), message, new ToolInUseDetails(count, e.references()));
    }

    /** Structured {@code details} payload returned alongside the 409 in-use error. */
    public record ToolInUseDetails(int count, List<ToolReferenceChecker.ToolReference> references) {}

    // ── Mapping helpers ─────────────────────────────────────────────────────────

    private static ImportMcpToolsCommand.ImportSource toCoreImportSource(ImportMcpToolsRequest.ImportSourceRequest src) {
        // Import sources are copied field for field, with the API id, name and configuration
        // passed through unchanged.
        return new ImportMcpToolsCommand.ImportSource(src.apiId(), src.apiName(), src.configuration());
    }

    private static ImportMcpToolsCommand.ImportTool toCoreImportTool(ImportMcpToolsRequest.ImportToolRequest tool) {
        // The tool's definition and gateway mapping are converted with the same null-preserving
        // helpers that create and update use.
        return new ImportMcpToolsCommand.ImportTool(tool.apiId(), toCoreDefinition(tool.definition()), toCoreMapping(tool.gatewayMapping())
        );
    }

    /**
     * This is a two-step conversion, from the core model to the catalog model and then to the
     * response DTO, so the catalog model is the single shape that every response is built from.
     */
    private static McpToolResponse toResponse(McpTool tool) {
        return McpToolResponse.fromCore(toCatalog(tool));
    }

    private static com.mineza.gamma.module.aim.catalog.model.McpTool toCatalog(
        com.mineza.gamma.module.aim.core.mcp_tool.model.McpTool tool
    ) {
        // Core ids are strings, while the catalog model uses UUIDs. UUID.fromString throws
        // IllegalArgumentException if a stored id is not in UUID form. A null sourceId or parentId
        // stays null instead of being parsed.
        return new com.mineza.gamma.module.aim.catalog.model.McpTool(
            java.util.UUID.fromString(tool.id()),
            tool.slug(),
            tool.sourceId() != null ? java.util.UUID.fromString(tool.sourceId()) : null,
            tool.sourceKind(),
            tool.parentId() != null ? java.util.UUID.fromString(tool.parentId()) : null,
            tool.environmentId(),
            tool.organizationId(),
            tool.creationDate(),
            tool.updateDate(),
            tool.metadata(),
            toCatalogDefinition(tool.definition()),
            toCatalogExtensions(tool.extensions())
        );
    }

    private static com.mineza.gamma.module.aim.catalog.def.McpToolDefinition toCatalogDefinition(
        com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition def
    ) {
        // A null definition maps to null, so callers never need to check for it first.
        if (def == null) {
            return null;
        }
        // Annotations are copied field by field, and a null annotations object stays null instead
        // of becoming an empty one.
        com.mineza.gamma.module.aim.catalog.def.McpToolAnnotations annotations =
            def.annotations() == null
                ? null
                : new com.mineza.gamma.module.aim.catalog.def.McpToolAnnotations(
                      def.annotations().title(),
                      def.annotations().readOnlyHint(),
                      def.annotations().destructiveHint(),
                      def.annotations().idempotentHint(),
                      def.annotations().openWorldHint()
                  );
        return new com.mineza.gamma.module.aim.catalog.def.McpToolDefinition(
            def.name(),
            def.description(),
            def.inputSchema(),
            def.outputSchema(),
            annotations
        );
    }

    /**
     * This mirrors toCatalogDefinition in the other direction. When a field is added to either
     * definition or annotations model, both helpers need the same change or the value is lost on
     * one side of the round trip.
     */
    private static com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition toCoreDefinition(
        com.mineza.gamma.module.aim.catalog.def.McpToolDefinition def
    ) {
        if (def == null) {
            return null;
        }
        com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolAnnotations annotations =
            def.annotations() == null
                ? null
                : new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolAnnotations(
                      def.annotations().title(),
                      def.annotations().readOnlyHint(),
                      def.annotations().destructiveHint(),
                      def.annotations().idempotentHint(),
                      def.annotations().openWorldHint()
                  );
        return new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolDefinition(
            def.name(),
            def.description(),
            def.inputSchema(),
            def.outputSchema(),
            annotations
        );
    }

    private static com.mineza.gamma.module.aim.catalog.def.McpToolExtensions toCatalogExtensions(
        com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions ext
    ) {
        // Null extensions stay null. Otherwise referenceCost is copied as is and the gateway
        // mapping is converted through toCatalogMapping.
        if (ext == null) {
            return null;
        }
        return new com.mineza.gamma.module.aim.catalog.def.McpToolExtensions(
            ext.referenceCost(),
            toCatalogMapping(ext.gatewayMapping())
        );
    }

    private static com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions toCoreExtensions(
        com.mineza.gamma.module.aim.catalog.def.McpToolExtensions ext
    ) {
        // This mirrors toCatalogExtensions for incoming requests, with null passed through
        // unchanged.
        if (ext == null) {
            return null;
        }
        return new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolExtensions(
            ext.referenceCost(),
            toCoreMapping(ext.gatewayMapping())
        );
    }

    private static com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMapping toCatalogMapping(
        com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMapping mapping
    ) {
        // A null mapping stays null. A mapping whose http part is null still produces a non-null
        // wrapper that holds a null http.
        if (mapping == null) {
            return null;
        }
        com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMappingHttp http =
            mapping.http() == null
                ? null
                : new com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMappingHttp(
                      mapping.http().method(),
                      mapping.http().path(),
                      mapping.http().contentType(),
                      mapping.http().pathParams(),
                      mapping.http().queryParams(),
                      mapping.http().headers()
                  );
        return new com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMapping(http);
    }

    private static com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMapping toCoreMapping(
        com.mineza.gamma.module.aim.catalog.def.McpToolGatewayMapping mapping
    ) {
        // This is the inverse of toCatalogMapping, copying all six HTTP fields unchanged into the
        // core model.
        if (mapping == null) {
            return null;
        }
        com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMappingHttp http =
            mapping.http() == null
                ? null
                : new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMappingHttp(
                      mapping.http().method(),
                      mapping.http().path(),
                      mapping.http().contentType(),
                      mapping.http().pathParams(),
                      mapping.http().queryParams(),
                      mapping.http().headers()
                  );
        return new com.mineza.gamma.module.aim.core.mcp_tool.model.McpToolGatewayMapping(http);
    }
}
