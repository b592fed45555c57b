package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyListCriteria;
import com.mineza.gamma.module.aim.core.a2a.model.A2aStatus;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aClosePlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aDeprecatePlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aPublishPlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aReorderPlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.A2aUpdatePlanUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.CreateA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.DeleteA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.DuplicateA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ExportA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.GetA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ImportA2aProxyFromUrlUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ImportA2aProxyUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ListA2aDeclaredResourcesUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ListA2aProxiesUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.ListA2aProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.PreviewA2aProxyImportFromUrlUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.PreviewA2aProxyImportUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.UpdateA2aProxyConnectionUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.UpdateA2aProxyFromImportUrlUseCase;
import com.mineza.gamma.module.aim.core.a2a.use_case.UpdateA2aProxyFromImportUseCase;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateImportTarget;
import com.mineza.gamma.module.aim.core.deployable.use_case.VerifyDeployablePathsUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aDeclaredResourcesDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aProxyDetailDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aProxyDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aProxyImportPreviewDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aProxyPlanDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.CreateA2aPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.CreateA2aProxyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.UpdateA2aPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.UpdateA2aProxyConnectionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.DuplicateDeployableRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.ReorderPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.VerifyPathsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.VerifyPathsResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.a2a.A2aProxyDtoMapper;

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
import jakarta.ws.rs.core.HttpHeaders;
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

/**
 * A2A Proxy resource.
 *
 * <p>CRUD, import/export, duplication and plan management for the A2A Proxy domain. Subscriptions
 * are served by the {@link A2aSubscriptionResource} sub-resource.
 */
public class A2aProxyResource {

    /** Singular, human-friendly label of the resource, passed to the import guards. */
    private static final String KIND_LABEL = "A2A proxy";

    /** Fully-qualified name of the organization admin role, used to compute the admin flag. */
    private static final String ORGANIZATION_ADMIN = RoleScope.ORGANIZATION.name() + ":" + SystemRole.ADMIN.name();

    /**
     * Use cases are field-injected by the container, one per endpoint operation. The plain get use
     * case also backs detailOf.
     */
    @Inject
    private CreateA2aProxyUseCase createA2aProxyUseCase;

    @Inject
    private ListA2aProxiesUseCase listA2aProxiesUseCase;

    @Inject
    private GetA2aProxyUseCase getA2aProxyUseCase;

    @Inject
    private DeleteA2aProxyUseCase deleteA2aProxyUseCase;

    @Inject
    private UpdateA2aProxyConnectionUseCase updateA2aProxyConnectionUseCase;

    @Inject
    private ListA2aProxyPlansUseCase listA2aProxyPlansUseCase;

    @Inject
    private A2aCreatePlanUseCase a2aCreatePlanUseCase;

    @Inject
    private A2aUpdatePlanUseCase a2aUpdatePlanUseCase;

    @Inject
    private A2aPublishPlanUseCase a2aPublishPlanUseCase;

    @Inject
    private A2aDeprecatePlanUseCase a2aDeprecatePlanUseCase;

    @Inject
    private A2aClosePlanUseCase a2aClosePlanUseCase;

    @Inject
    private A2aReorderPlanUseCase a2aReorderPlanUseCase;

    @Inject
    private ListA2aDeclaredResourcesUseCase listA2aDeclaredResourcesUseCase;

    @Inject
    private ExportA2aProxyUseCase exportA2aProxyUseCase;

    @Inject
    private DuplicateA2aProxyUseCase duplicateA2aProxyUseCase;

    @Inject
    private VerifyDeployablePathsUseCase verifyDeployablePathsUseCase;

    @Inject
    private ImportA2aProxyUseCase importA2aProxyUseCase;

    @Inject
    private ImportA2aProxyFromUrlUseCase importA2aProxyFromUrlUseCase;

    @Inject
    private PreviewA2aProxyImportUseCase previewA2aProxyImportUseCase;

    @Inject
    private PreviewA2aProxyImportFromUrlUseCase previewA2aProxyImportFromUrlUseCase;

    @Inject
    private UpdateA2aProxyFromImportUseCase updateA2aProxyFromImportUseCase;

    @Inject
    private UpdateA2aProxyFromImportUrlUseCase updateA2aProxyFromImportUrlUseCase;

    @Inject
    private PermissionService permissionService;

    /**
     * Request-scoped context injected by JAX-RS, used for the caller's principal, role checks and
     * building Location URIs.
     */
    @Context
    private SecurityContext securityContext;

    @Context
    private UriInfo uriInfo;

    @Context
    private ResourceContext resourceContext;

    /**
     * Sub-resource managing the subscriptions of a proxy.
     */
    @Path("{apiId}/subscriptions")
    public A2aSubscriptionResource subscriptions() {
        // Obtaining the sub-resource through ResourceContext lets the container create it and
        // inject its @Inject and @Context members. A plain new would leave them unset.
        return resourceContext.getResource(A2aSubscriptionResource.class);
    }

    /**
     * List A2A proxies of the current environment.
     *
     * @param page     0-based page index (clamped to 0 if negative).
     * @param perPage  page size (default 10).
     * @param q        optional search query.
     * @param status   optional lifecycle status filter (case-insensitive; an unknown value is
     *                 rejected with 400).
     * @return         paged A2A proxies.
     */
    @GET
    @Permissions(@Permission(value = io.gravitee.rest.api.model.permissions.RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public Page<A2aProxyDto> list(
        @QueryParam("page") @DefaultValue("0") int page,
        @QueryParam("perPage") @DefaultValue("10") int perPage,
        @QueryParam("q") String q,
        @QueryParam("status") String status
    ) {
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        final String userId = getPrincipal().getName();
        // The admin flag is the container role check against "ORGANIZATION:ADMIN", built from the
        // enum names. It is derived per request and never taken from the client.
        final boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);
        // parseStatus runs before the use case, so an unknown status fails with 400 without any
        // query being made.
        final A2aProxyListCriteria criteria = new A2aProxyListCriteria(q, parseStatus(status));

        // Only a negative page is corrected, so page -3 becomes 0. perPage is passed through as
        // given, including zero or negative values.
        ListA2aProxiesUseCase.Output output = listA2aProxiesUseCase.execute(
            new ListA2aProxiesUseCase.Input(executionContext, userId, isAdmin, Math.max(0, page), perPage, criteria)
        );

        // Page.map converts each element and keeps the page's paging data. An empty page stays
        // empty.
        return output.proxies().map(A2aProxyDtoMapper::toDto);
    }

    /**
     * Export a proxy as an API Definition envelope.
     *
     * <p>The envelope is returned as a downloadable file (parent resource
     * {@code API_DEFINITION} READ).
     *
     * @param id                    the proxy id.
     * @param excludeAdditionalData additional data to exclude from the export.
     * @return the API Definition envelope as a file download.
     */
    @GET
    @Path("{apiId}/_export")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(@PathParam("apiId") String id, @QueryParam("excludeAdditionalData") Set<String> excludeAdditionalData) {
        // The exclusion set comes straight from repeated query parameters. When the parameter is
        // absent, JAX-RS supplies an empty set.
        ExportA2aProxyUseCase.Output output = exportA2aProxyUseCase.execute(
            new ExportA2aProxyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ORGANIZATION_ADMIN),
                id,
                excludeAdditionalData
            )
        );
        // The filename from the use case is inserted into the header as-is, without quoting. The
        // content is the use case's file content unchanged.
        return Response
            .ok(output.file().content())
            .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=%s".formatted(output.file().filename()))
            .build();
    }

    /**
     * Duplicate a proxy under a new id.
     *
     * @param id      the source proxy id.
     * @param request the duplication options.
     * @return the duplicated proxy (201), located under its new id.
     */
    @POST
    @Path("{apiId}/_duplicate")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response duplicate(@PathParam("apiId") String id, @Valid @NotNull DuplicateDeployableRequest request) {
        // needs READ on the source proxy plus CREATE on the target environment.
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        // The explicit check uses the source id from the path, because the method annotation only
        // covers CREATE at environment level. It runs before the principal is read, so a caller
        // without READ on the source gets a forbidden error and the duplicate use case never runs.
        if (
            !permissionService.hasPermission(
                executionContext,
                RolePermission.API_DEFINITION,
                id,
                RolePermissionAction.READ
            )
        ) {
            throw new ForbiddenAccessException();
        }
        final String userId = getPrincipal().getName();
        DuplicateA2aProxyUseCase.Output output = duplicateA2aProxyUseCase.execute(
            new DuplicateA2aProxyUseCase.Input(executionContext, userId, id, request.toCommand())
        );
        // The response is re-read through the get use case, with the caller's id and admin flag,
        // instead of mapping the use case output directly. The body and the Location therefore
        // reflect the stored proxy as this caller can read it.
        A2aProxyDetailDto dto = detailOf(output.duplicated().id());
        return Response.created(locationOf(dto.id())).entity(dto).build();
    }

    /**
     * Import a new A2A proxy from an API Definition envelope.
     *
     * @param envelopeJson the API Definition envelope.
     * @return the created proxy (201), located under {@code /a2a-proxies/{id}}.
     */
    @POST
    @Path("_import/definition")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importDefinition(String envelopeJson) {
        // The body arrives as a raw string and may be null or empty. The guard rejects it before
        // any use case work or principal lookup happens.
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        ImportA2aProxyUseCase.Output output = importA2aProxyUseCase.execute(
            new ImportA2aProxyUseCase.Input(GraviteeContext.getExecutionContext(), getPrincipal().getName(), envelopeJson)
        );
        A2aProxyDetailDto dto = detailOf(output.created().id());
        return Response.created(locationOf(dto.id())).entity(dto).build();
    }

    /**
     * Compute the preview for a create-mode import of an API Definition envelope.
     */
    @POST
    @Path("_import/preview")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    public A2aProxyImportPreviewDto previewImport(String envelopeJson) {
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        // A null update target makes this a create-mode preview. The update variants pass
        // updateTarget(apiId) in the same slot instead.
        return A2aProxyImportPreviewDto.from(
            previewA2aProxyImportUseCase
                .execute(new PreviewA2aProxyImportUseCase.Input(GraviteeContext.getExecutionContext(), envelopeJson, null))
                .preview()
        );
    }

    /**
     * Preview a create-mode import fetched from a remote URL. The body is the URL.
     */
    @POST
    @Path("_import/preview-url")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    public A2aProxyImportPreviewDto previewImportFromUrl(String url) {
        // The URL is checked before the use case fetches anything remote. The guard gets the same
        // kind label as the envelope guard.
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        return A2aProxyImportPreviewDto.from(
            previewA2aProxyImportFromUrlUseCase
                .execute(new PreviewA2aProxyImportFromUrlUseCase.Input(GraviteeContext.getExecutionContext(), url, null))
                .preview()
        );
    }

    /**
     * Compute the preview for an update-mode import on the path-id proxy. The access check on the
     * path id runs before the envelope check.
     */
    @POST
    @Path("{apiId}/_import/preview")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    public A2aProxyImportPreviewDto previewUpdateImport(@PathParam("apiId") String apiId, String envelopeJson) {
        // Access check fires first.
        PathApiPermission.require(permissionService, apiId, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        // Envelope-required check after the access check.
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        return A2aProxyImportPreviewDto.from(
            previewA2aProxyImportUseCase
                .execute(new PreviewA2aProxyImportUseCase.Input(GraviteeContext.getExecutionContext(), envelopeJson, updateTarget(apiId)))
                .preview()
        );
    }

    /**
     * Bundles the path id with the caller's identity and admin flag so the preview can be computed
     * against the existing proxy. This calls getPrincipal, so a missing principal fails with 401
     * here.
     */
    private UpdateImportTarget updateTarget(String apiId) {
        return new UpdateImportTarget(
            apiId,
            getPrincipal().getName(),
            securityContext.isUserInRole(ORGANIZATION_ADMIN)
        );
    }

    /**
     * Preview an update-mode import fetched from a remote URL on a path-id proxy.
     */
    @POST
    @Path("{apiId}/_import/preview-url")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    public A2aProxyImportPreviewDto previewUpdateImportFromUrl(@PathParam("apiId") String apiId, String url) {
        // Same order as the envelope variant: the permission on the path id is checked before the
        // URL is validated. A caller without UPDATE gets a forbidden error whatever the body
        // holds.
        PathApiPermission.require(permissionService, apiId, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        return A2aProxyImportPreviewDto.from(
            previewA2aProxyImportFromUrlUseCase
                .execute(new PreviewA2aProxyImportFromUrlUseCase.Input(GraviteeContext.getExecutionContext(), url, updateTarget(apiId)))
                .preview()
        );
    }

    /**
     * Import a new A2A proxy by fetching the envelope from a remote URL. The body is the URL.
     */
    @POST
    @Path("_import/definition-url")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importDefinitionFromUrl(String url) {
        // Same guard as the preview-url endpoint. Creation only happens after the URL passes it.
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        ImportA2aProxyFromUrlUseCase.Output output = importA2aProxyFromUrlUseCase.execute(
            new ImportA2aProxyFromUrlUseCase.Input(GraviteeContext.getExecutionContext(), getPrincipal().getName(), url)
        );
        A2aProxyDetailDto dto = detailOf(output.created().id());
        return Response.created(locationOf(dto.id())).entity(dto).build();
    }

    /**
     * Re-import an API Definition envelope into an existing proxy, in place.
     *
     * @param id           the target proxy id.
     * @param envelopeJson the API Definition envelope to merge in.
     * @return the updated proxy.
     */
    @PUT
    @Path("{apiId}/_import/definition")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyDetailDto updateFromDefinition(@PathParam("apiId") String id, String envelopeJson) {
        // The path-id permission check comes before the envelope check, so an unauthorised caller
        // never learns whether the body would have been accepted.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireEnvelope(envelopeJson, KIND_LABEL);
        UpdateA2aProxyFromImportUseCase.Output output = updateA2aProxyFromImportUseCase.execute(
            new UpdateA2aProxyFromImportUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ORGANIZATION_ADMIN),
                id,
                envelopeJson
            )
        );
        // The response is the reloaded detail of the id the update reports, read with the caller's
        // identity.
        return detailOf(output.updated().id());
    }

    /**
     * Re-import a definition envelope fetched from a remote URL on an existing proxy.
     * The body is the URL.
     */
    @PUT
    @Path("{apiId}/_import/definition-url")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyDetailDto updateFromDefinitionUrl(@PathParam("apiId") String id, String url) {
        // Permission first, then the URL guard. Only after both does the use case fetch the remote
        // envelope.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        UpdateA2aProxyFromImportUrlUseCase.Output output = updateA2aProxyFromImportUrlUseCase.execute(
            new UpdateA2aProxyFromImportUrlUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ORGANIZATION_ADMIN),
                id,
                url
            )
        );
        // Same reload as the envelope variant, using the id reported by the URL-based update.
        return detailOf(output.updated().id());
    }

    /**
     * Verify the given deployable paths.
     */
    @POST
    @Path("_verify/paths")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VerifyPathsResponse verifyPaths(@Valid @NotNull VerifyPathsRequest request) {
        // The proxy id to check comes from the request body, not from a path parameter. Only the
        // environment-level READ from the annotation applies here.
        VerifyDeployablePathsUseCase.Output output = verifyDeployablePathsUseCase.execute(
            new VerifyDeployablePathsUseCase.Input(request.apiId(), request.toPathsToVerify())
        );
        return VerifyPathsResponse.from(output);
    }

    /** {@code Location} of the proxy {@code apiId} under the collection this resource serves. */
    private URI locationOf(String apiId) {
        // The Location is built from the collection name, not from the request path. Action
        // endpoints are served at paths such as .../a2a-proxies/{id}/_duplicate or
        // .../_import/definition, and appending the new id to those would point at a non-resource.
        return ResourceLocations.underCollection(uriInfo, "a2a-proxies", apiId);
    }

    /** The full detail of the proxy {@code apiId}, as the wire DTO. */
    private A2aProxyDetailDto detailOf(String apiId) {
        // Shared by every endpoint that answers with a full detail after a write. It costs one
        // extra read per write and applies the same caller and admin flag as the plain get
        // endpoint.
        GetA2aProxyUseCase.Output output = getA2aProxyUseCase.execute(
            new GetA2aProxyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                getPrincipal().getName(),
                securityContext.isUserInRole(ORGANIZATION_ADMIN),
                apiId
            )
        );
        return A2aProxyDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Get an A2A proxy by id.
     *
     * @param id proxy id (path parameter).
     * @return   the A2A proxy detail.
     */
    @GET
    @Path("{apiId}")
    @Permissions(@Permission(value = io.gravitee.rest.api.model.permissions.RolePermission.API_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyDetailDto get(@PathParam("apiId") String id) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        GetA2aProxyUseCase.Output output = getA2aProxyUseCase.execute(
            new GetA2aProxyUseCase.Input(executionContext, userId, isAdmin, id)
        );

        return A2aProxyDtoMapper.toDetailDto(output.detail());
    }

    /**
     * Delete an A2A proxy.
     *
     * @param id proxy id (path parameter).
     * @return   HTTP 204.
     */
    @DELETE
    @Path("{apiId}")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.DELETE))
    public Response delete(@PathParam("apiId") String id) {
        // Besides the annotation, the DELETE permission is checked against this specific path id
        // before any context or identity is read.
        PathApiPermission.require(permissionService, id, RolePermissionAction.DELETE, RolePermission.API_DEFINITION);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        deleteA2aProxyUseCase.execute(new DeleteA2aProxyUseCase.Input(executionContext, userId, isAdmin, id));

        return Response.noContent().build();
    }

    /**
     * Create a new A2A proxy.
     *
     * @param request create payload.
     * @return        HTTP 201 with the created proxy detail.
     */
    @POST
    @Permissions(@Permission(value = io.gravitee.rest.api.model.permissions.RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid @NotNull CreateA2aProxyRequest request) {
        // Creation passes no admin flag. Only the caller id and the validated request reach the
        // use case.
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();

        CreateA2aProxyUseCase.Output output = createA2aProxyUseCase.execute(
            new CreateA2aProxyUseCase.Input(executionContext, userId, request)
        );

        A2aProxyDetailDto dto = A2aProxyDtoMapper.toDetailDto(output.detail());
        // The Location is the request's absolute path plus the new id. This only works because
        // this POST is served at the collection root: a POST to .../a2a-proxies yields
        // .../a2a-proxies/{id}. Endpoints under an action path use locationOf instead.
        URI location = uriInfo.getAbsolutePathBuilder().path(dto.id()).build();
        return Response.status(Response.Status.CREATED).location(location).entity(dto).build();
    }

    /**
     * Update the target URL and upstream auth of an A2A proxy.
     *
     * @param id      proxy id (path parameter).
     * @param request target URL + upstream auth payload.
     * @return        the updated A2A proxy detail.
     */
    @PUT
    @Path("{apiId}/connection")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyDetailDto updateConnection(@PathParam("apiId") String id, @Valid @NotNull UpdateA2aProxyConnectionRequest request) {
        // The UPDATE permission is checked against the path id first. Only the target URL and
        // upstream auth are taken from the request.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        UpdateA2aProxyConnectionUseCase.Output output = updateA2aProxyConnectionUseCase.execute(
            new UpdateA2aProxyConnectionUseCase.Input(
                executionContext,
                userId,
                isAdmin,
                id,
                request.targetUrl(),
                request.upstreamAuth()
            )
        );

        return A2aProxyDtoMapper.toDetailDto(output.detail());
    }

    /**
     * List the plans of an A2A proxy.
     *
     * @param id proxy id (path parameter).
     * @return   the proxy's plans.
     */
    @GET
    @Path("{apiId}/plans")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public List<A2aProxyPlanDto> listPlans(@PathParam("apiId") String id) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        ListA2aProxyPlansUseCase.Output output = listA2aProxyPlansUseCase.execute(
            new ListA2aProxyPlansUseCase.Input(executionContext, userId, isAdmin, id)
        );

        // Stream.toList returns an unmodifiable list. A proxy with no plans yields an empty list,
        // not null.
        return output.plans().stream().map(A2aProxyDtoMapper::toPlanDto).toList();
    }

    /**
     * Create an A2A proxy plan.
     *
     * @param id      proxy id (path parameter).
     * @param request plan payload.
     * @return        HTTP 201 with the created plan.
     */
    @POST
    @Path("{apiId}/plans")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.CREATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPlan(@PathParam("apiId") String id, @Valid @NotNull CreateA2aPlanRequest request) {
        // The CREATE permission on API_PLAN is checked against the path id before the plan is
        // created.
        PathApiPermission.require(permissionService, id, RolePermissionAction.CREATE, RolePermission.API_PLAN);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        A2aCreatePlanUseCase.Output output = a2aCreatePlanUseCase.execute(
            new A2aCreatePlanUseCase.Input(executionContext, userId, isAdmin, id, request)
        );

        A2aProxyPlanDto dto = A2aProxyDtoMapper.toPlanDto(output.plan());
        // The plan's Location is the request path plus the plan id: a POST to .../{apiId}/plans
        // yields .../{apiId}/plans/{planId}.
        URI location = uriInfo.getAbsolutePathBuilder().path(dto.id()).build();
        return Response.status(Response.Status.CREATED).location(location).entity(dto).build();
    }

    /**
     * Update an A2A proxy plan.
     *
     * @param id      proxy id (path parameter).
     * @param planId  plan id (path parameter).
     * @param request the plan update payload.
     * @return        the updated plan.
     */
    @PUT
    @Path("{apiId}/plans/{planId}")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyPlanDto updatePlan(
        @PathParam("apiId") String id,
        @PathParam("planId") String planId,
        @Valid @NotNull UpdateA2aPlanRequest request
    ) {
        // Plan update, publish, deprecate, close and reorder are all gated by UPDATE on API_PLAN
        // for the path id, checked before the use case runs.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        A2aUpdatePlanUseCase.Output output = a2aUpdatePlanUseCase.execute(
            new A2aUpdatePlanUseCase.Input(executionContext, userId, isAdmin, id, planId, request)
        );

        return A2aProxyDtoMapper.toPlanDto(output.plan());
    }

    /** Publish an A2A proxy plan. */
    @POST
    @Path("{apiId}/plans/{planId}/_publish")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyPlanDto publishPlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        // The path plan id and proxy id go to the use case together. Whether the plan belongs to
        // that proxy is left to the use case.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        A2aPublishPlanUseCase.Output output = a2aPublishPlanUseCase.execute(
            new A2aPublishPlanUseCase.Input(executionContext, userId, isAdmin, id, planId)
        );
        return A2aProxyDtoMapper.toPlanDto(output.plan());
    }

    /** Deprecate an A2A proxy plan. */
    @POST
    @Path("{apiId}/plans/{planId}/_deprecate")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyPlanDto deprecatePlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        A2aDeprecatePlanUseCase.Output output = a2aDeprecatePlanUseCase.execute(
            new A2aDeprecatePlanUseCase.Input(executionContext, userId, isAdmin, id, planId)
        );
        return A2aProxyDtoMapper.toPlanDto(output.plan());
    }

    /** Close an A2A proxy plan. */
    @POST
    @Path("{apiId}/plans/{planId}/_close")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyPlanDto closePlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        A2aClosePlanUseCase.Output output = a2aClosePlanUseCase.execute(
            new A2aClosePlanUseCase.Input(executionContext, userId, isAdmin, id, planId)
        );
        return A2aProxyDtoMapper.toPlanDto(output.plan());
    }

    /**
     * Move an A2A proxy plan to the requested {@code order}.
     * <p>
     * Parent resource is {@code API_PLAN} UPDATE.
     */
    @POST
    @Path("{apiId}/plans/{planId}/_reorder")
    @Permissions(@Permission(value = RolePermission.API_PLAN, acls = RolePermissionAction.UPDATE))
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public A2aProxyPlanDto reorderPlan(
        @PathParam("apiId") String id,
        @PathParam("planId") String planId,
        @Valid @NotNull ReorderPlanRequest request
    ) {
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_PLAN);
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        // The requested order is passed through unchecked. Any range or bound rules live in the
        // use case.
        A2aReorderPlanUseCase.Output output = a2aReorderPlanUseCase.execute(
            new A2aReorderPlanUseCase.Input(executionContext, userId, isAdmin, id, planId, request.order())
        );
        return A2aProxyDtoMapper.toPlanDto(output.plan());
    }

    /**
     * List the resource names declared by an A2A proxy.
     * <p>
     * Parent resource is {@code API_DEFINITION} READ.
     *
     * @param id proxy id (path parameter).
     * @return   the declared resource names.
     */
    @GET
    @Path("{apiId}/declared-resources")
    @Permissions(@Permission(value = RolePermission.API_DEFINITION, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public A2aDeclaredResourcesDto listDeclaredResources(@PathParam("apiId") String id) {
        ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        String userId = getPrincipal().getName();
        boolean isAdmin = securityContext.isUserInRole(ORGANIZATION_ADMIN);

        ListA2aDeclaredResourcesUseCase.Output output = listA2aDeclaredResourcesUseCase.execute(
            new ListA2aDeclaredResourcesUseCase.Input(executionContext, userId, isAdmin, id)
        );

        // Only the declared resource names are returned, wrapped in a single DTO.
        return A2aProxyDtoMapper.toDeclaredResourcesDto(output.names());
    }

    /**
     * Parses the optional {@code status} query parameter to an {@link A2aStatus} (case-insensitive).
     * <p>
     * An unparsable value is a client error; it surfaces as an HTTP 400 via
     * {@link WebApplicationException} rather than a 500.
     *
     * @param status the raw query value, possibly {@code null} or blank.
     * @return the parsed status, or {@code null} when no filter was supplied.
     */
    private static @Nullable A2aStatus parseStatus(@Nullable String status) {
        // Both a null and a blank value mean "no status filter", so "?status=" and an absent
        // parameter give the same result.
        if (status == null || status.isBlank()) {
            return null;
        }
        try {
            // Locale.ROOT keeps the upper-casing independent of the server's default locale, so
            // the match against the enum constant names is the same on every host. For example,
            // "abc" is always looked up as "ABC".
            return A2aStatus.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The raw value is echoed in the message. Without this catch, the
            // IllegalArgumentException from valueOf would escape as a server error.
            throw new WebApplicationException("Invalid status parameter: " + status, Response.Status.BAD_REQUEST);
        }
    }

    private Principal getPrincipal() {
        // Every endpoint that needs the caller's id goes through here. A missing principal becomes
        // a 401 instead of a NullPointerException deeper in a use case.
        final Principal userPrincipal = securityContext.getUserPrincipal();
        if (userPrincipal == null) {
            throw new WebApplicationException("User principal not found", Response.Status.UNAUTHORIZED);
        }
        return userPrincipal;
    }
}
