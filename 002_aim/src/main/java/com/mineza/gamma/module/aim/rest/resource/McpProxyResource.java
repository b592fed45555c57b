/*
 * Serves the JAX-RS endpoints for MCP proxies. They cover listing, reading, and updating
 * connection, protocol versions and entrypoints, plus export, duplication, definition import and
 * preview, plans, stats, path checks and a subscriptions sub-resource. Most handlers build the
 * same inputs for a use case: the execution context from GraviteeContext, the caller's name from
 * the request principal, and an admin flag from the environment-admin role check. The use-case
 * output is then turned into a response DTO through McpProxyDtoMapper. Handlers that change one
 * proxy also call PathApiPermission.require before the use case runs. Handlers that create or
 * import a proxy read the result back through detailOf, so the response and its Location header
 * carry the full detail.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.deployable.model.UpdateImportTarget;
import com.mineza.gamma.module.aim.core.deployable.use_case.VerifyDeployablePathsUseCase;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListCriteria;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListSort;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpStatus;
import com.mineza.gamma.module.aim.core.mcp.use_case.CreateMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.DeleteMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.DuplicateMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ExportMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpProxyStatsUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.GetMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ImportMcpProxyFromUrlUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ImportMcpProxyUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpDeclaredResourcesUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpProxiesUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.ListMcpProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpClosePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpDeprecatePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpPublishPlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpReorderPlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.McpUpdatePlanUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.PreviewMcpProxyImportFromUrlUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.PreviewMcpProxyImportUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpProtocolVersionsUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpProxyConnectionUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpProxyEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpProxyFromImportUrlUseCase;
import com.mineza.gamma.module.aim.core.mcp.use_case.UpdateMcpProxyFromImportUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DuplicateDeployableRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.ReorderPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.VerifyPathsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.VerifyPathsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.CreateMcpPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.CreateMcpProxyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpDeclaredResourcesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyDetailResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyImportPreviewResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyPlanResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.McpProxyStatsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.UpdateMcpPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.UpdateMcpProtocolVersionsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.UpdateMcpProxyConnectionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.mcp.UpdateMcpProxyEntrypointsRequest;
import com.mineza.gamma.module.aim.rest.resource.mapper.mcp.McpProxyDtoMapper;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.model.permissions.RoleScope;
import io.gravitee.rest.api.model.permissions.SystemRole;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class McpProxyResource {

    /**
     * Passed as the kind argument to every ImportRequestGuards check in this class, so the
     * envelope and URL guards all use the same label.
     */
    private static final String KIND_LABEL = "MCP proxy";
    /**
     * Built from enum constant names joined by a colon, so it reads "ENVIRONMENT:ADMIN". It is
     * handed to SecurityContext.isUserInRole to compute the admin flag that most use-case inputs
     * and detailOf receive.
     */
    private static final String ENVIRONMENT_ADMIN = RoleScope.ENVIRONMENT.name() + ":" + SystemRole.ADMIN.name();

    @Inject
    private CreateMcpProxyUseCase createMcpProxyUseCase;

    /**
     * Used for per-API checks in two ways: passed into PathApiPermission.require, and called
     * directly by duplicate to test READ on the source API.
     */
    @Inject
    private PermissionService permissionService;

    @Inject
    private DeleteMcpProxyUseCase deleteMcpProxyUseCase;

    @Inject
    private ListMcpProxiesUseCase listMcpProxiesUseCase;

    @Inject
    private GetMcpProxyUseCase getMcpProxyUseCase;

    @Inject
    private ListMcpProxyPlansUseCase listMcpProxyPlansUseCase;

    @Inject
    private ListMcpDeclaredResourcesUseCase listMcpDeclaredResourcesUseCase;

    @Inject
    private GetMcpProxyStatsUseCase getMcpProxyStatsUseCase;

    @Inject
    private McpCreatePlanUseCase mcpCreatePlanUseCase;

    @Inject
    private McpUpdatePlanUseCase mcpUpdatePlanUseCase;

    @Inject
    private McpPublishPlanUseCase mcpPublishPlanUseCase;

    @Inject
    private McpDeprecatePlanUseCase mcpDeprecatePlanUseCase;

    @Inject
    private McpClosePlanUseCase mcpClosePlanUseCase;

    @Inject
    private McpReorderPlanUseCase mcpReorderPlanUseCase;

    @Inject
    private UpdateMcpProxyConnectionUseCase updateMcpProxyConnectionUseCase;

    @Inject
    private UpdateMcpProtocolVersionsUseCase updateMcpProtocolVersionsUseCase;

    @Inject
    private UpdateMcpProxyEntrypointsUseCase updateMcpProxyEntrypointsUseCase;

    @Inject
    private ExportMcpProxyUseCase exportMcpProxyUseCase;

    @Inject
    private DuplicateMcpProxyUseCase duplicateMcpProxyUseCase;

    /**
     * This verifier belongs to the deployable package, not the MCP one. verifyPaths is its only
     * caller here, and it passes no user or admin flag.
     */
    @Inject
    private VerifyDeployablePathsUseCase verifyDeployablePathsUseCase;

    @Inject
    private ImportMcpProxyUseCase importMcpProxyUseCase;

    @Inject
    private ImportMcpProxyFromUrlUseCase importMcpProxyFromUrlUseCase;

    @Inject
    private UpdateMcpProxyFromImportUseCase updateMcpProxyFromImportUseCase;

    @Inject
    private UpdateMcpProxyFromImportUrlUseCase updateMcpProxyFromImportUrlUseCase;

    @Inject
    private PreviewMcpProxyImportUseCase previewMcpProxyImportUseCase;

    @Inject
    private PreviewMcpProxyImportFromUrlUseCase previewMcpProxyImportFromUrlUseCase;

    /**
     * Filled per request by JAX-RS. Every use of it in this class is either getPrincipal or the
     * ENVIRONMENT_ADMIN role check.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Used only by the subscriptions locator, so the sub-resource instance is created by the
     * runtime and gets its own injections.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Supplies the request URI that the Location headers of duplicate, the two import endpoints
     * and createPlan are built from.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public Page<McpProxyResponse> list(
        @QueryParam("page") @DefaultValue("0") int page,
        @QueryParam("perPage") @DefaultValue("10") int perPage,
        @QueryParam("q") String q,
        @QueryParam("status") String status,
        @QueryParam("mode") String mode,
        @QueryParam("sortBy") String sortBy
    ) {
        // The annotation only checks READ on environment APIs. The user id and admin flag are
        // passed down so the use case can narrow the list to what this caller may see.
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // Each filter parser returns null for a missing or blank value, which means no filter on
        // that field. An unknown value stops the request with 400 before the use case runs.
        final McpProxyListCriteria criteria = new McpProxyListCriteria(
            q,
            parseStatus(status),
            parseMode(mode),
            parseSort(sortBy)
        );

        // The page index is clamped at zero, so page=-3 is sent as 0; perPage is passed on
        // unchanged. The returned Page is mapped entry by entry to McpProxyResponse.
        return listMcpProxiesUseCase
            .execute(new ListMcpProxiesUseCase.Input(executionContext, userId, isAdmin, Math.max(0, page), perPage, criteria))
            .proxies()
            .map(McpProxyDtoMapper::toDto);
    }

    @DELETE
    @Path("{apiId}")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.DELETE))
    public Response delete(@PathParam("apiId") String id) {
        // The per-API check runs before the principal is read and before the use case, so a caller
        // without DELETE on this API is refused without any lookup.
        PathApiPermission.require(permissionService, id, RolePermissionAction.DELETE, RolePermission.API_DEFINITION);
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // runVoid is the no-result form of the McpCalls wrapper used by the other write handlers.
        // The delete use case receives the same user, admin flag and id as the reads.
        McpCalls.runVoid(() ->
            deleteMcpProxyUseCase.execute(new DeleteMcpProxyUseCase.Input(executionContext, userId, isAdmin, id))
        );
        // On success the response is 204 with no body, so callers get no copy of the removed
        // proxy.
        return Response.noContent().build();
    }

    @GET
    @Path("{apiId}")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyDetailResponse get(@PathParam("apiId") String id) {
        // Unlike the write handlers, this read makes no PathApiPermission call. Access rests on
        // the annotation and on the user id and admin flag that the use case receives.
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        final GetMcpProxyUseCase.Output output = getMcpProxyUseCase.execute(
            new GetMcpProxyUseCase.Input(executionContext, userId, isAdmin, id)
        );
        // Only the detail part of the output is mapped; any other field on
        // GetMcpProxyUseCase.Output is dropped.
        return McpProxyDtoMapper.toDetailDto(output.detail());
    }

    @PUT
    @Path("{apiId}/connection")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyDetailResponse updateConnection(@PathParam("apiId") String id, @Valid @NotNull UpdateMcpProxyConnectionRequest request) {
        // Bean Validation has already rejected a null or invalid body before this line runs. This
        // check then requires UPDATE on the specific API named in the path.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // The three request fields are passed through as they are. Whatever merging or validation
        // of the server URL, upstream auth and shared configuration happens is inside the use
        // case.
        final var output = McpCalls.run(() ->
            updateMcpProxyConnectionUseCase.execute(
                new UpdateMcpProxyConnectionUseCase.Input(
                    executionContext,
                    userId,
                    isAdmin,
                    id,
                    request.serverUrl(),
                    request.upstreamAuth(),
                    request.sharedConfiguration()
                )
            )
        );
        // The response is the proxy detail after the change, so the client does not need a
        // follow-up GET.
        return McpProxyDtoMapper.toDetailDto(output.detail());
    }

    @PUT
    @Path("{apiId}/protocol-versions")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyDetailResponse updateProtocolVersions(@PathParam("apiId") String id, @Valid @NotNull UpdateMcpProtocolVersionsRequest request) {
        // Same guard order as the other update endpoints: the per-API UPDATE check comes first,
        // then context, principal and admin flag.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // Entrypoint and endpoint versions travel as two separate request fields and reach the use
        // case in that order.
        final var output = McpCalls.run(() ->
            updateMcpProtocolVersionsUseCase.execute(
                new UpdateMcpProtocolVersionsUseCase.Input(
                    executionContext,
                    userId,
                    isAdmin,
                    id,
                    request.entrypointVersions(),
                    request.endpointVersions()
                )
            )
        );
        return McpProxyDtoMapper.toDetailDto(output.detail());
    }

    @PUT
    @Path("{apiId}/entrypoints")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyDetailResponse updateEntrypoints(@PathParam("apiId") String id, @Valid @NotNull UpdateMcpProxyEntrypointsRequest request) {
        // Requires UPDATE on this API before the context path is handed to the use case.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // Only the context path from the request reaches the use case; the detail it returns is
        // mapped straight to the response.
        final var output = McpCalls.run(() ->
            updateMcpProxyEntrypointsUseCase.execute(
                new UpdateMcpProxyEntrypointsUseCase.Input(
                    executionContext,
                    userId,
                    isAdmin,
                    id,
                    request.contextPath()
                )
            )
        );
        return McpProxyDtoMapper.toDetailDto(output.detail());
    }

    @GET
    @Path("{apiId}/_export")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(@PathParam("apiId") String id, @QueryParam("excludeAdditionalData") Set<String> excludeAdditionalData) {
        // A repeated excludeAdditionalData query parameter becomes the set. When the parameter is
        // absent, JAX-RS supplies an empty set rather than null. Context, principal and admin flag
        // are read inside the lambda, so they are evaluated when McpCalls runs it.
        final var output = McpCalls.run(() ->
            exportMcpProxyUseCase.execute(
                new ExportMcpProxyUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    getPrincipal().getName(),
                    securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                    id,
                    excludeAdditionalData
                )
            )
        );
        // The body is the exported content, and the header value is the filename appended
        // unquoted. For example, a filename of proxy.json gives "attachment;filename=proxy.json".
        return Response.ok(output.file().content())
            .header("Content-Disposition", "attachment;filename=%s".formatted(output.file().filename()))
            .build();
    }

    @POST
    @Path("{apiId}/_duplicate")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response duplicate(@PathParam("apiId") String id, @Valid @NotNull DuplicateDeployableRequest request) {
        // Duplicating needs two grants: CREATE on environment APIs from the annotation, and READ
        // on the source API checked just below.
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        if (
            !permissionService.hasPermission(
                executionContext,
                RolePermission.API_DEFINITION,
                id,
                RolePermissionAction.READ
            )
        ) {
            // A missing READ grant on the source proxy ends the request here, before the principal
            // is read or any copy is made.
            throw new ForbiddenAccessException();
        }
        final String userId = getPrincipal().getName();
        // This call is not wrapped in McpCalls, so any exception from the duplicate use case
        // propagates as it is thrown.
        final var output = duplicateMcpProxyUseCase.execute(
            new DuplicateMcpProxyUseCase.Input(executionContext, userId, id, request.toCommand())
        );
        // The new proxy is read back through detailOf, so the body shows the copy as this caller
        // is allowed to see it, not the raw use-case output.
        final McpProxyDetailResponse dto = detailOf(output.duplicated().id());
        // The Location points at the new id under the "mcp-proxies" collection of the current
        // request URI, and the body carries the same detail DTO.
        return Response.created(ResourceLocations.underCollection(uriInfo, "mcp-proxies", dto.id()))
            .entity(dto)
            .build();
    }

    @POST
    @Path("_import/definition")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importDefinition(String envelopeJson) {
        // The raw JSON body is checked by the envelope guard before the use case sees it. Parsing
        // the envelope is left to the import use case.
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        final var output = McpCalls.run(() ->
            importMcpProxyUseCase.execute(
                new ImportMcpProxyUseCase.Input(GraviteeContext.getExecutionContext(), getPrincipal().getName(), envelopeJson)
            )
        );
        // Import returns only the created entity, so the detail is fetched again by its id to
        // build both the body and the Location.
        final McpProxyDetailResponse dto = detailOf(output.created().id());
        return Response.created(ResourceLocations.underCollection(uriInfo, "mcp-proxies", dto.id()))
            .entity(dto)
            .build();
    }

    @POST
    @Path("_import/definition-url")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importDefinitionFromUrl(String url) {
        // The body is plain text holding a single URL, checked by the URL guard before the import
        // use case fetches anything.
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        final var output = McpCalls.run(() ->
            importMcpProxyFromUrlUseCase.execute(
                new ImportMcpProxyFromUrlUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    getPrincipal().getName(),
                    url
                )
            )
        );
        // As with the JSON import, the created id is re-read through detailOf before the 201
        // response is built.
        final McpProxyDetailResponse dto = detailOf(output.created().id());
        return Response.created(ResourceLocations.underCollection(uriInfo, "mcp-proxies", dto.id()))
            .entity(dto)
            .build();
    }

    @POST
    @Path("_import/preview")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    public McpProxyImportPreviewResponse previewImport(String envelopeJson) {
        // The third Input argument is null, which marks this preview as a fresh creation with no
        // existing proxy to compare against.
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        return McpProxyImportPreviewResponse.from(
            McpCalls.run(() ->
                previewMcpProxyImportUseCase
                    .execute(new PreviewMcpProxyImportUseCase.Input(GraviteeContext.getExecutionContext(), envelopeJson, null))
                    .preview()
            )
        );
    }

    @POST
    @Path("_import/preview-url")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    public McpProxyImportPreviewResponse previewImportFromUrl(String url) {
        // Also passes a null target, so the URL preview describes a new proxy rather than an
        // update.
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        return McpProxyImportPreviewResponse.from(
            McpCalls.run(() ->
                previewMcpProxyImportFromUrlUseCase
                    .execute(new PreviewMcpProxyImportFromUrlUseCase.Input(GraviteeContext.getExecutionContext(), url, null))
                    .preview()
            )
        );
    }

    @POST
    @Path("{apiId}/_import/preview")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    public McpProxyImportPreviewResponse previewUpdateImport(@PathParam("apiId") String apiId, String envelopeJson) {
        // An update preview needs UPDATE on the target API. That check runs before the envelope is
        // validated.
        PathApiPermission.require(permissionService, apiId, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        // The same preview use case as a create preview is called; the only difference is the
        // UpdateImportTarget built from the path id and the caller.
        return McpProxyImportPreviewResponse.from(
            McpCalls.run(() ->
                previewMcpProxyImportUseCase
                    .execute(new PreviewMcpProxyImportUseCase.Input(GraviteeContext.getExecutionContext(), envelopeJson, updateTarget(apiId)))
                    .preview()
            )
        );
    }

    @POST
    @Path("{apiId}/_import/preview-url")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    public McpProxyImportPreviewResponse previewUpdateImportFromUrl(@PathParam("apiId") String apiId, String url) {
        // URL form of the update preview: the per-API check first, then the URL guard, then the
        // preview with an update target.
        PathApiPermission.require(permissionService, apiId, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        return McpProxyImportPreviewResponse.from(
            McpCalls.run(() ->
                previewMcpProxyImportFromUrlUseCase
                    .execute(new PreviewMcpProxyImportFromUrlUseCase.Input(GraviteeContext.getExecutionContext(), url, updateTarget(apiId)))
                    .preview()
            )
        );
    }

    /**
     * Bundles the target API id with the caller's name and admin flag, so the preview use case can
     * judge the import against that proxy and that user's rights.
     */
    private UpdateImportTarget updateTarget(String apiId) {
        return new UpdateImportTarget(apiId, getPrincipal().getName(), securityContext.isUserInRole(ENVIRONMENT_ADMIN));
    }

    @PUT
    @Path("{apiId}/_import/definition")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyDetailResponse updateFromDefinition(@PathParam("apiId") String id, String envelopeJson) {
        // Requires UPDATE on this API and a valid envelope, in that order, before the import is
        // applied to the existing proxy.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        final var output = McpCalls.run(() ->
            updateMcpProxyFromImportUseCase.execute(
                new UpdateMcpProxyFromImportUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    getPrincipal().getName(),
                    securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                    id,
                    envelopeJson
                )
            )
        );
        // The response is re-read by the updated id rather than mapped from the use-case output,
        // so it reflects the stored state after the import.
        return detailOf(output.updated().id());
    }

    @PUT
    @Path("{apiId}/_import/definition-url")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyDetailResponse updateFromDefinitionUrl(@PathParam("apiId") String id, String url) {
        // Plain-text URL form of updateFromDefinition: same per-API check, then the URL guard.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        final var output = McpCalls.run(() ->
            updateMcpProxyFromImportUrlUseCase.execute(
                new UpdateMcpProxyFromImportUrlUseCase.Input(
                    GraviteeContext.getExecutionContext(),
                    getPrincipal().getName(),
                    securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                    id,
                    url
                )
            )
        );
        // As in the JSON variant, the updated proxy is read back through detailOf before
        // returning.
        return detailOf(output.updated().id());
    }

    @POST
    @Path("_verify/paths")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VerifyPathsResponse verifyPaths(@Valid @NotNull VerifyPathsRequest request) {
        // The API id comes from the request body, not the path, and no user or admin flag is
        // passed. The only gate is the environment-level READ annotation.
        final var output = verifyDeployablePathsUseCase.execute(
            new VerifyDeployablePathsUseCase.Input(request.apiId(), request.toPathsToVerify())
        );
        return VerifyPathsResponse.from(output);
    }

    @GET
    @Path("{apiId}/stats")
    @Permissions(@Permission(value = RolePermission.API_ANALYTICS, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyStatsResponse stats(@PathParam("apiId") String id) {
        // Stats require the analytics READ grant rather than the definition grant used by get. The
        // use case still receives the user id and admin flag.
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        final var output = getMcpProxyStatsUseCase.execute(
            new GetMcpProxyStatsUseCase.Input(executionContext, userId, isAdmin, id)
        );
        return McpProxyDtoMapper.toStatsDto(output.stats());
    }

    @GET
    @Path("{apiId}/plans")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public List<McpProxyPlanResponse> listPlans(@PathParam("apiId") String id) {
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        final var output = listMcpProxyPlansUseCase.execute(
            new ListMcpProxyPlansUseCase.Input(executionContext, userId, isAdmin, id)
        );
        // Each plan is mapped with toPlanDto in the order the use case returns them. An empty plan
        // list gives an empty JSON array.
        return output.plans().stream().map(McpProxyDtoMapper::toPlanDto).toList();
    }

    @GET
    @Path("{apiId}/declared-resources")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public McpDeclaredResourcesResponse listDeclaredResources(@PathParam("apiId") String id) {
        // Declared resources are gated by definition READ, the same grant as get.
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        final ListMcpDeclaredResourcesUseCase.Output output = listMcpDeclaredResourcesUseCase.execute(
            new ListMcpDeclaredResourcesUseCase.Input(executionContext, userId, isAdmin, id)
        );
        // The use case yields names only, and they are wrapped as they are into the response
        // record.
        return new McpDeclaredResourcesResponse(output.names());
    }

    @POST
    @Path("{apiId}/plans")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPlan(@PathParam("apiId") String id, @Valid @NotNull CreateMcpPlanRequest request) {
        // Creating a plan requires CREATE on API plans for this API, checked before the request is
        // handed to the use case.
        PathApiPermission.require(permissionService, id, RolePermissionAction.CREATE, RolePermission.API_PLAN);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // The whole validated request object is passed in, not unpacked fields, so any new request
        // field reaches the use case without a change here.
        final var output = mcpCreatePlanUseCase.execute(
            new McpCreatePlanUseCase.Input(executionContext, userId, isAdmin, id, request)
        );
        final McpProxyPlanResponse dto = McpProxyDtoMapper.toPlanDto(output.plan());
        // The Location appends the new plan id to the request's absolute path. For example, a POST
        // to .../mcp-proxies/a1/plans that creates plan p9 yields .../mcp-proxies/a1/plans/p9.
        final URI location = uriInfo.getAbsolutePathBuilder().path(dto.id()).build();
        return Response.status(Response.Status.CREATED).location(location).entity(dto).build();
    }

    @PUT
    @Path("{apiId}/plans/{planId}")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyPlanResponse updatePlan(
        @PathParam("apiId") String id,
        @PathParam("planId") String planId,
        @Valid @NotNull UpdateMcpPlanRequest request
    ) {
        // The plan id is taken from the path, but the permission check is made against the API id
        // alone.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // Both ids and the full request go to the use case, which returns the plan as stored after
        // the update.
        final var output = mcpUpdatePlanUseCase.execute(
            new McpUpdatePlanUseCase.Input(executionContext, userId, isAdmin, id, planId, request)
        );
        return McpProxyDtoMapper.toPlanDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_publish")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyPlanResponse publishPlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        // Publishing is an UPDATE on API plans, checked for the path API before the use case runs.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        // Publish, deprecate and close share one shape: ids in, the resulting plan out, mapped
        // with toPlanDto.
        final var output = mcpPublishPlanUseCase.execute(
            new McpPublishPlanUseCase.Input(executionContext, userId, isAdmin, id, planId)
        );
        return McpProxyDtoMapper.toPlanDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_deprecate")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyPlanResponse deprecatePlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        // Deprecation uses the same UPDATE grant as publish and close; there is no separate
        // permission per plan state.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        final var output = mcpDeprecatePlanUseCase.execute(
            new McpDeprecatePlanUseCase.Input(executionContext, userId, isAdmin, id, planId)
        );
        return McpProxyDtoMapper.toPlanDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_close")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyPlanResponse closePlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        // Closing is checked with plan UPDATE on the path API, like the other plan transitions.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        final var output = mcpClosePlanUseCase.execute(
            new McpClosePlanUseCase.Input(executionContext, userId, isAdmin, id, planId)
        );
        return McpProxyDtoMapper.toPlanDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_reorder")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public McpProxyPlanResponse reorderPlan(
        @PathParam("apiId") String id,
        @PathParam("planId") String planId,
        @Valid @NotNull ReorderPlanRequest request
    ) {
        // Only the order value from the body reaches the use case. The use case returns the moved
        // plan, not the whole reordered list.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        final boolean isAdmin = securityContext.isUserInRole(ENVIRONMENT_ADMIN);
        final var output = mcpReorderPlanUseCase.execute(
            new McpReorderPlanUseCase.Input(executionContext, userId, isAdmin, id, planId, request.order())
        );
        return McpProxyDtoMapper.toPlanDto(output.plan());
    }

    /**
     * Has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and hands the
     * rest of the path under {apiId}/subscriptions to McpSubscriptionResource.
     */
    @Path("{apiId}/subscriptions")
    public McpSubscriptionResource subscriptions() {
        // Obtaining the instance through ResourceContext lets the runtime inject its fields, which
        // plain construction would skip.
        return resourceContext.getResource(McpSubscriptionResource.class);
    }

    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid @NotNull CreateMcpProxyRequest request) {
        // STUDIO mode is answered with 501 before the principal is read or any use case runs.
        // Every other mode goes on to creation.
        if (request.mode() == McpProxyMode.STUDIO) {
            return Response.status(Response.Status.NOT_IMPLEMENTED).build();
        }

        final var executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        // Creation needs no admin flag: only context, user id and the validated request are
        // passed.
        final var output = McpCalls.run(() ->
            createMcpProxyUseCase.execute(new CreateMcpProxyUseCase.Input(executionContext, userId, request))
        );
        final McpProxyDetailResponse dto = McpProxyDtoMapper.toDetailDto(output.detail());
        // Unlike duplicate and the import endpoints, the Location here is built from the id string
        // alone with URI.create, not under the request URI.
        return Response.created(URI.create(dto.id())).entity(dto).build();
    }

    /**
     * Turns the status query value into McpStatus. Null or blank means no filter. Any other value
     * is upper-cased with Locale.ROOT, so "draft" would match a constant named DRAFT whatever the
     * server locale.
     */
    private static @Nullable McpStatus parseStatus(@Nullable String status) {
        if (status == null || status.isBlank()) {
            return null;
        }

        try {
            return McpStatus.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown name, which is turned into
            // 400 with the raw value echoed in the message.
            throw new WebApplicationException("Invalid status parameter: " + status, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Same rules as parseStatus, applied to McpProxyMode: blank gives null, matching ignores case,
     * and an unknown name gives 400.
     */
    private static @Nullable McpProxyMode parseMode(@Nullable String mode) {
        if (mode == null || mode.isBlank()) {
            return null;
        }

        try {
            return McpProxyMode.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException("Invalid mode parameter: " + mode, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Unlike the enum parsers, matching is left to McpProxyListSort.parse, which returns an
     * Optional. An empty result is turned into 400 naming the rejected sortBy value.
     */
    private static @Nullable McpProxyListSort parseSort(@Nullable String sortBy) {
        if (sortBy == null || sortBy.isBlank()) {
            return null;
        }

        return McpProxyListSort
            .parse(sortBy)
            .orElseThrow(() -> new WebApplicationException("Invalid sortBy parameter: " + sortBy, Response.Status.BAD_REQUEST));
    }

    /**
     * Performs a second read after a write, with the current caller's name and admin flag, so the
     * returned detail follows the same visibility rules as get.
     */
    private McpProxyDetailResponse detailOf(String apiId) {
        final GetMcpProxyUseCase.Output output = getMcpProxyUseCase.execute(
            new GetMcpProxyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ENVIRONMENT_ADMIN),
                apiId
            )
        );
        return McpProxyDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Every handler that needs the caller's name goes through here. An unauthenticated request
     * with no principal ends with 401 at the point of the call, which in several handlers comes
     * after the per-API permission check.
     */
    private Principal getPrincipal() {
        final Principal userPrincipal = securityContext.getUserPrincipal();
        if (userPrincipal == null) {
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return userPrincipal;
    }
}
