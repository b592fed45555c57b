/*
 * Serves the REST endpoints for LLM proxies. They cover listing and reading proxies, configuration
 * and provider schemas, flows, providers, endpoint groups, entrypoints, stats, export, creation,
 * import, duplication, name and path checks, and the plan lifecycle, and a locator hands
 * subscription paths to LlmSubscriptionResource. Each handler parses or guards its input and
 * builds a use-case Input with the GraviteeContext execution context, usually adding the caller
 * taken from the security context. It then executes that use case and maps the output to a
 * response DTO. Access is declared per method with @Permissions, and every PUT and every
 * plan-changing POST also calls PathApiPermission.require with the path id before its use case
 * runs.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.deployable.use_case.VerifyDeployablePathsUseCase;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedProviderRoutingNames;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyListCriteria;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyListSort;
import com.mineza.gamma.module.aim.core.llm.model.LlmStatus;
import com.mineza.gamma.module.aim.core.llm.use_case.CreateLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.DuplicateLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ExportLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetCatalogProviderSchemaUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyConfigurationSchemaUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyEndpointGroupsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyFlowsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyStatsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.GetManagedProviderSchemaUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ImportLlmProxyFromUrlUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ImportLlmProxyUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ListLlmProxiesUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.ListLlmProxyPlansUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmClosePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmCreatePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmDeprecatePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmPublishPlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmReorderPlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.LlmUpdatePlanUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyEndpointGroupUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyEntrypointsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyFlowsUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyFromImportUrlUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyFromImportUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.UpdateLlmProxyProvidersUseCase;
import com.mineza.gamma.module.aim.core.llm.use_case.VerifyLlmProxyEntityIdUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.CatalogProviderSchemaResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.CreateLlmProxyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.CreatePlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.DuplicateLlmProxyRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyConfigurationSchemaResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyDetailResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyEndpointGroupResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyEntrypointsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyFlowsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyStatsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.PlanResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProvidersRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProxyEndpointGroupRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProxyEntrypointsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdateLlmProxyFlowsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.UpdatePlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.VerifyLlmProxyEntityIdRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.VerifyLlmProxyEntityIdResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.ReorderPlanRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.VerifyPathsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.deployable.VerifyPathsResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.DeployablePictureUrl;
import com.mineza.gamma.module.aim.rest.resource.mapper.LlmProxyDtoMapper;
import com.mineza.gamma.module.aim.rest.resource.mapper.PlanDtoMapper;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.PermissionService;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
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

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class LlmProxyResource {

    /**
     * Every requireEnvelope and requireUrl call in this class receives this same label, so all
     * four import endpoints hand the guards an identical kind name.
     */
    private static final String KIND_LABEL = "LLM proxy";

    /**
     * Supplies the per-environment function from managed providers to routing names.
     * routingNames() obtains it, and the list and detail mappers receive it.
     */
    @Inject
    private ManagedProviderRoutingNames managedProviderRoutingNames;

    @Inject
    private ListLlmProxiesUseCase listLlmProxiesUseCase;

    @Inject
    private GetLlmProxyUseCase getLlmProxyUseCase;

    @Inject
    private ListLlmProxyPlansUseCase listLlmProxyPlansUseCase;

    @Inject
    private CreateLlmProxyUseCase createLlmProxyUseCase;

    @Inject
    private LlmCreatePlanUseCase llmCreatePlanUseCase;

    @Inject
    private LlmPublishPlanUseCase llmPublishPlanUseCase;

    @Inject
    private LlmDeprecatePlanUseCase llmDeprecatePlanUseCase;

    @Inject
    private LlmClosePlanUseCase llmClosePlanUseCase;

    @Inject
    private LlmReorderPlanUseCase llmReorderPlanUseCase;

    @Inject
    private LlmUpdatePlanUseCase llmUpdatePlanUseCase;

    @Inject
    private GetLlmProxyStatsUseCase getLlmProxyStatsUseCase;

    @Inject
    private ExportLlmProxyUseCase exportLlmProxyUseCase;

    @Inject
    private GetLlmProxyFlowsUseCase getLlmProxyFlowsUseCase;

    @Inject
    private UpdateLlmProxyFlowsUseCase updateLlmProxyFlowsUseCase;

    @Inject
    private UpdateLlmProxyProvidersUseCase updateLlmProxyProvidersUseCase;

    /**
     * Its input carries only the execution context and a name, with no user.
     */
    @Inject
    private VerifyLlmProxyEntityIdUseCase verifyLlmProxyEntityIdUseCase;

    /**
     * Unlike the LLM use cases, its input gets neither execution context nor user, only an api id
     * and paths from the request body.
     */
    @Inject
    private VerifyDeployablePathsUseCase verifyDeployablePathsUseCase;

    @Inject
    private DuplicateLlmProxyUseCase duplicateLlmProxyUseCase;

    @Inject
    private ImportLlmProxyUseCase importLlmProxyUseCase;

    @Inject
    private ImportLlmProxyFromUrlUseCase importLlmProxyFromUrlUseCase;

    @Inject
    private UpdateLlmProxyFromImportUseCase updateLlmProxyFromImportUseCase;

    @Inject
    private UpdateLlmProxyFromImportUrlUseCase updateLlmProxyFromImportUrlUseCase;

    @Inject
    private GetLlmProxyConfigurationSchemaUseCase getLlmProxyConfigurationSchemaUseCase;

    @Inject
    private GetLlmProxyEndpointGroupsUseCase getLlmProxyEndpointGroupsUseCase;

    @Inject
    private UpdateLlmProxyEndpointGroupUseCase updateLlmProxyEndpointGroupUseCase;

    @Inject
    private GetLlmProxyEntrypointsUseCase getLlmProxyEntrypointsUseCase;

    @Inject
    private UpdateLlmProxyEntrypointsUseCase updateLlmProxyEntrypointsUseCase;

    @Inject
    private GetCatalogProviderSchemaUseCase getCatalogProviderSchemaUseCase;

    @Inject
    private GetManagedProviderSchemaUseCase getManagedProviderSchemaUseCase;

    /**
     * Used directly as well as through annotations. PathApiPermission.require takes it for checks
     * on the API named in the path, and duplicate queries it for read access to the source proxy.
     */
    @Inject
    private PermissionService permissionService;

    /**
     * Read only by currentUser(), which turns the authenticated principal into the User placed in
     * use-case inputs.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Lets subscriptions() obtain an LlmSubscriptionResource from the JAX-RS runtime instead of
     * constructing one, so that resource receives its own injections.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Gives the request URI, used for Location headers on created objects and for the module base
     * that list results are mapped with.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public Page<LlmProxyResponse> list(
        @QueryParam("page") @DefaultValue("0") int page,
        @QueryParam("perPage") @DefaultValue("10") int perPage,
        @QueryParam("q") String q,
        @QueryParam("status") String status,
        @QueryParam("sortBy") String sortBy
    ) {
        // A missing or blank status or sortBy becomes null in the criteria. An unrecognised value
        // fails with 400 inside the parse helpers, before the use case is called, and q is passed
        // through unchanged, null included.
        var criteria = new LlmProxyListCriteria(q, parseStatus(status), parseSort(sortBy));
        // page and perPage default to 0 and 10 when absent and go to the use case as given; their
        // bounds are left to the use case.
        var output = listLlmProxiesUseCase.execute(
            new ListLlmProxiesUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), page, perPage, criteria)
        );
        // Derived once from the absolute request path and reused for every proxy in the page.
        var moduleBase = DeployablePictureUrl.moduleRoot(uriInfo.getAbsolutePathBuilder());
        // Resolved once before mapping, so the whole page shares a single routing-name function
        // instead of building one per proxy.
        var names = routingNames();
        // Each proxy in the returned page is converted with the same module base and routing
        // names.
        return output.proxies().map(proxy -> LlmProxyDtoMapper.toDto(proxy, moduleBase, names));
    }

    @GET
    @Path("_schema")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyConfigurationSchemaResponse schema() {
        // The use case is executed with no input at all, neither execution context nor user.
        return LlmProxyConfigurationSchemaResponse.from(getLlmProxyConfigurationSchemaUseCase.execute().schema());
    }

    @GET
    @Path("catalog-schema")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public CatalogProviderSchemaResponse catalogSchema(@QueryParam("sourceId") String sourceId) {
        // sourceId is required and must be a UUID. parseSourceId rejects a missing, blank or
        // malformed value with 400 before the use case runs.
        var output = getCatalogProviderSchemaUseCase.execute(
            new GetCatalogProviderSchemaUseCase.Input(GraviteeContext.getExecutionContext(), parseSourceId(sourceId))
        );
        return CatalogProviderSchemaResponse.from(output.schema());
    }

    @GET
    @Path("managed-schema")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public CatalogProviderSchemaResponse managedSchema() {
        // Like schema(), this passes no input to its use case. The catalog and managed schemas
        // share the CatalogProviderSchemaResponse shape.
        return CatalogProviderSchemaResponse.from(getManagedProviderSchemaUseCase.execute().schema());
    }

    @GET
    @Path("{apiId}")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyDetailResponse get(@PathParam("apiId") String id) {
        // The path id, the caller and the execution context all go to the use case, which produces
        // the detail.
        var output = getLlmProxyUseCase.execute(new GetLlmProxyUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id));
        // The mapper receives the routing-name function for the current environment along with the
        // detail.
        return LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
    }

    @GET
    @Path("{apiId}/_export")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public Response export(
        @PathParam("apiId") String id,
        @QueryParam("excludeAdditionalData") Set<String> excludeAdditionalData
    ) {
        // excludeAdditionalData is a repeatable query parameter. When it is absent, JAX-RS
        // supplies an empty set rather than null.
        var output = exportLlmProxyUseCase.execute(
            new ExportLlmProxyUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, excludeAdditionalData)
        );
        // The content goes back as a download whose attachment name is the filename the use case
        // chose; for example, a filename of proxy.json yields the header value
        // attachment;filename=proxy.json.
        return Response.ok(output.file().content())
            .header("Content-Disposition", "attachment;filename=%s".formatted(output.file().filename()))
            .build();
    }

    @GET
    @Path("{apiId}/stats")
    @Permissions(
        @Permission(
            value = RolePermission.API_ANALYTICS,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyStatsResponse stats(@PathParam("apiId") String id) {
        // Stats are fetched by proxy id and mapped directly, without the routing-name function the
        // detail endpoints use.
        var output = getLlmProxyStatsUseCase.execute(
            new GetLlmProxyStatsUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id)
        );
        return LlmProxyDtoMapper.toStatsDto(output.stats());
    }

    @GET
    @Path("{apiId}/flows")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyFlowsResponse flows(@PathParam("apiId") String id) {
        // Flows are returned as the use case yields them, converted by LlmProxyFlowsResponse.from.
        var output = getLlmProxyFlowsUseCase.execute(
            new GetLlmProxyFlowsUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id)
        );
        return LlmProxyFlowsResponse.from(output.flows());
    }

    @PUT
    @Path("{apiId}/flows")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateFlows(@PathParam("apiId") String id, @Valid UpdateLlmProxyFlowsRequest request) {
        // This checks UPDATE on API_DEFINITION for the API in the path, on top of the annotation.
        // It runs before the use case, so any rejection it raises comes before the flows are
        // touched.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        // The whole validated request goes to the use case. The body's @Valid constraints are
        // enforced by the framework before this method starts.
        updateLlmProxyFlowsUseCase.execute(
            new UpdateLlmProxyFlowsUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, request)
        );
        // Answers 204 with no body. Unlike the provider, endpoint-group and entrypoint updates,
        // the new flows are not echoed back.
        return Response.noContent().build();
    }

    @PUT
    @Path("{apiId}/providers")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyDetailResponse updateProviders(
        @PathParam("apiId") String id,
        @Valid UpdateLlmProvidersRequest request
    ) {
        // Runs the same per-API UPDATE check as updateFlows, before the providers change.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        var output = updateLlmProxyProvidersUseCase.execute(
            new UpdateLlmProxyProvidersUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, request)
        );
        // Returns the whole proxy detail from the use-case output, not just the providers, mapped
        // with the current environment's routing names.
        return LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
    }

    @GET
    @Path("{apiId}/endpoint-groups")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public List<LlmProxyEndpointGroupResponse> getEndpointGroups(@PathParam("apiId") String id) {
        var output = getLlmProxyEndpointGroupsUseCase.execute(
            new GetLlmProxyEndpointGroupsUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id)
        );
        // Each endpoint group is converted on its own, and an empty list from the use case yields
        // an empty JSON array.
        return output.endpointGroups().stream()
            .map(LlmProxyEndpointGroupResponse::from)
            .toList();
    }

    @PUT
    @Path("{apiId}/endpoint-groups/{groupName}")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyEndpointGroupResponse updateEndpointGroup(
        @PathParam("apiId") String id,
        @PathParam("groupName") String groupName,
        @Valid @NotNull UpdateLlmProxyEndpointGroupRequest request
    ) {
        // The per-API check comes before the command is built or the use case runs.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        // groupName comes from the path and the body becomes a command through toCommand().
        // @NotNull lets validation reject a missing body before this method runs, so request is
        // never null here.
        var output = updateLlmProxyEndpointGroupUseCase.execute(
            new UpdateLlmProxyEndpointGroupUseCase.Input(
                GraviteeContext.getExecutionContext(),
                currentUser(),
                id,
                groupName,
                request.toCommand()
            )
        );
        return LlmProxyEndpointGroupResponse.from(output.endpointGroup());
    }

    @GET
    @Path("{apiId}/entrypoints")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyEntrypointsResponse getEntrypoints(@PathParam("apiId") String id) {
        var output = getLlmProxyEntrypointsUseCase.execute(
            new GetLlmProxyEntrypointsUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id)
        );
        // The degraded flag from the use case is forwarded unchanged, alongside the entrypoint
        // config and exposed URLs.
        return LlmProxyEntrypointsResponse.from(output.entrypointConfig(), output.exposedUrls(), output.degraded());
    }

    @PUT
    @Path("{apiId}/entrypoints")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyEntrypointsResponse updateEntrypoints(
        @PathParam("apiId") String id,
        @Valid @NotNull UpdateLlmProxyEntrypointsRequest request
    ) {
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        // The body is converted with toCore() before being handed to the use case.
        var output = updateLlmProxyEntrypointsUseCase.execute(
            new UpdateLlmProxyEntrypointsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                currentUser(),
                id,
                request.toCore()
            )
        );
        // The degraded flag is fixed at false here, whereas getEntrypoints forwards the use case's
        // own flag.
        return LlmProxyEntrypointsResponse.from(output.entrypointConfig(), output.exposedUrls(), false);
    }

    @GET
    @Path("{apiId}/plans")
    @Permissions(
        @Permission(
            value = RolePermission.API_PLAN,
            acls = { RolePermissionAction.READ }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public List<PlanResponse> listPlans(@PathParam("apiId") String id) {
        var output = listLlmProxyPlansUseCase.execute(
            new ListLlmProxyPlansUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id)
        );
        // Plans are mapped one by one with PlanDtoMapper and keep the order of the use-case
        // output.
        return output.plans().stream().map(PlanDtoMapper::toDto).toList();
    }

    @POST
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.CREATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid CreateLlmProxyRequest request) {
        // The use-case call is wrapped in a lambda so that LlmProxyCalls.run performs it itself.
        // The same wrapper surrounds the create, import, duplicate and update-from-import calls,
        // but none of the flow, provider, endpoint-group, entrypoint or plan calls.
        var output = LlmProxyCalls.run(() -> createLlmProxyUseCase.execute(
            new CreateLlmProxyUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), request)
        ));
        var dto = LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
        // Location is built as a child of the request URI, which here is the collection path
        // itself, so it ends in the new proxy's id.
        return Response.created(ResourceLocations.child(uriInfo, dto.id())).entity(dto).build();
    }

    @POST
    @Path("_import/definition")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.CREATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importDefinition(String envelope) {
        // The raw string body goes through ImportRequestGuards before any import work starts.
        ImportRequestGuards.requireEnvelope(envelope, KIND_LABEL);
        var output = LlmProxyCalls.run(() -> importLlmProxyUseCase.execute(
            new ImportLlmProxyUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), envelope)
        ));
        var dto = LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
        // The request URI ends in _import/definition, so Location is built under the named
        // llm-proxies collection rather than as a child of the request path.
        return Response.created(ResourceLocations.underCollection(uriInfo, "llm-proxies", dto.id())).entity(dto).build();
    }

    @POST
    @Path("_import/definition-url")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.CREATE }
        )
    )
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public Response importDefinitionFromUrl(String url) {
        // Consumes text/plain, so the whole body is the URL string. It is checked by
        // ImportRequestGuards.requireUrl before the use case receives it.
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        var output = LlmProxyCalls.run(() -> importLlmProxyFromUrlUseCase.execute(
            new ImportLlmProxyFromUrlUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), url)
        ));
        var dto = LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
        // As in importDefinition, Location goes under llm-proxies because the request path is an
        // action path, not the collection.
        return Response.created(ResourceLocations.underCollection(uriInfo, "llm-proxies", dto.id())).entity(dto).build();
    }

    @PUT
    @Path("{apiId}/_import/definition")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyDetailResponse updateFromDefinition(@PathParam("apiId") String id, String envelope) {
        // The per-API permission check runs before the envelope guard, so it sees the request
        // before the body is examined.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireEnvelope(envelope, KIND_LABEL);
        var output = LlmProxyCalls.run(() -> updateLlmProxyFromImportUseCase.execute(
            new UpdateLlmProxyFromImportUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, envelope)
        ));
        // Returns the updated detail directly with 200 and no Location, since no new resource is
        // created.
        return LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
    }

    @PUT
    @Path("{apiId}/_import/definition-url")
    @Permissions(
        @Permission(
            value = RolePermission.API_DEFINITION,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    public LlmProxyDetailResponse updateFromDefinitionUrl(@PathParam("apiId") String id, String url) {
        // Same order as updateFromDefinition: per-API check, then the URL guard, then the wrapped
        // use case.
        PathApiPermission.require(permissionService, id, RolePermissionAction.UPDATE, RolePermission.API_DEFINITION);
        ImportRequestGuards.requireUrl(url, KIND_LABEL);
        var output = LlmProxyCalls.run(() -> updateLlmProxyFromImportUrlUseCase.execute(
            new UpdateLlmProxyFromImportUrlUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, url)
        ));
        return LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
    }

    @POST
    @Path("_verify/entity-id")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.CREATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VerifyLlmProxyEntityIdResponse verifyEntityId(@Valid VerifyLlmProxyEntityIdRequest request) {
        // Only the requested name and the execution context reach the use case; no user is passed.
        var output = verifyLlmProxyEntityIdUseCase.execute(
            new VerifyLlmProxyEntityIdUseCase.Input(GraviteeContext.getExecutionContext(), request.name())
        );
        return VerifyLlmProxyEntityIdResponse.from(output);
    }

    @POST
    @Path("_verify/paths")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.READ }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public VerifyPathsResponse verifyPaths(@Valid VerifyPathsRequest request) {
        // Only the api id and the converted paths from the body reach the use case, and the
        // endpoint needs only environment READ.
        var output = verifyDeployablePathsUseCase.execute(
            new VerifyDeployablePathsUseCase.Input(request.apiId(), request.toPathsToVerify())
        );
        return VerifyPathsResponse.from(output);
    }

    @POST
    @Path("{apiId}/_duplicate")
    @Permissions(
        @Permission(
            value = RolePermission.ENVIRONMENT_API,
            acls = { RolePermissionAction.CREATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response duplicate(@PathParam("apiId") String id, @Valid DuplicateLlmProxyRequest request) {
        // Duplicating needs two rights. The annotation asks for CREATE in the environment, and
        // this explicit check adds READ on API_DEFINITION for the source proxy named in the path.
        if (!permissionService.hasPermission(
            GraviteeContext.getExecutionContext(),
            RolePermission.API_DEFINITION,
            id,
            RolePermissionAction.READ
        )) {
            throw new ForbiddenAccessException();
        }
        // The body becomes a command through toCommand(), and the use case runs inside
        // LlmProxyCalls.run like the other create paths.
        var output = LlmProxyCalls.run(() -> duplicateLlmProxyUseCase.execute(
            new DuplicateLlmProxyUseCase.Input(
                GraviteeContext.getExecutionContext(),
                currentUser(),
                id,
                request.toCommand()
            )
        ));
        var dto = LlmProxyDtoMapper.toDetailDto(output.detail(), routingNames());
        // Location carries the copy's id from the mapped detail, not the source id in the path.
        return Response.created(ResourceLocations.underCollection(uriInfo, "llm-proxies", dto.id())).entity(dto).build();
    }

    @POST
    @Path("{apiId}/plans")
    @Permissions(
        @Permission(
            value = RolePermission.API_PLAN,
            acls = { RolePermissionAction.CREATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPlan(
        @PathParam("apiId") String id,
        @Valid @NotNull CreatePlanRequest request
    ) {
        // Plan writes check API_PLAN on the path's API, with CREATE here and UPDATE for every
        // other plan change below.
        PathApiPermission.require(
            permissionService,
            id,
            RolePermissionAction.CREATE,
            RolePermission.API_PLAN
        );
        var output = llmCreatePlanUseCase.execute(
            new LlmCreatePlanUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, request)
        );
        var dto = PlanDtoMapper.toDto(output.plan());
        // The request URI is {apiId}/plans, so a child of it with the new plan's id gives that
        // plan's own URL.
        return Response.created(ResourceLocations.child(uriInfo, dto.id())).entity(dto).build();
    }

    @PUT
    @Path("{apiId}/plans/{planId}")
    @Permissions(
        @Permission(
            value = RolePermission.API_PLAN,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public PlanResponse updatePlan(
        @PathParam("apiId") String id,
        @PathParam("planId") String planId,
        @Valid @NotNull UpdatePlanRequest request
    ) {
        PathApiPermission.require(
            permissionService,
            id,
            RolePermissionAction.UPDATE,
            RolePermission.API_PLAN
        );
        // Both ids come from the path, and the use case receives the whole validated body.
        var output = llmUpdatePlanUseCase.execute(
            new LlmUpdatePlanUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, planId, request)
        );
        return PlanDtoMapper.toDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_publish")
    @Permissions(
        @Permission(
            value = RolePermission.API_PLAN,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public PlanResponse publishPlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        PathApiPermission.require(
            permissionService,
            id,
            RolePermissionAction.UPDATE,
            RolePermission.API_PLAN
        );
        // Publish, deprecate and close take no body. The transition depends only on which use case
        // is called, and each maps the plan from its output.
        var output = llmPublishPlanUseCase.execute(
            new LlmPublishPlanUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, planId)
        );
        return PlanDtoMapper.toDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_deprecate")
    @Permissions(
        @Permission(
            value = RolePermission.API_PLAN,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public PlanResponse deprecatePlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        PathApiPermission.require(
            permissionService,
            id,
            RolePermissionAction.UPDATE,
            RolePermission.API_PLAN
        );
        var output = llmDeprecatePlanUseCase.execute(
            new LlmDeprecatePlanUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, planId)
        );
        return PlanDtoMapper.toDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_close")
    @Permissions(
        @Permission(
            value = RolePermission.API_PLAN,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Produces(MediaType.APPLICATION_JSON)
    public PlanResponse closePlan(@PathParam("apiId") String id, @PathParam("planId") String planId) {
        PathApiPermission.require(
            permissionService,
            id,
            RolePermissionAction.UPDATE,
            RolePermission.API_PLAN
        );
        var output = llmClosePlanUseCase.execute(
            new LlmClosePlanUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, planId)
        );
        return PlanDtoMapper.toDto(output.plan());
    }

    @POST
    @Path("{apiId}/plans/{planId}/_reorder")
    @Permissions(
        @Permission(
            value = RolePermission.API_PLAN,
            acls = { RolePermissionAction.UPDATE }
        )
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public PlanResponse reorderPlan(
        @PathParam("apiId") String id,
        @PathParam("planId") String planId,
        @Valid @NotNull ReorderPlanRequest request
    ) {
        PathApiPermission.require(
            permissionService,
            id,
            RolePermissionAction.UPDATE,
            RolePermission.API_PLAN
        );
        // Of the body, only the requested order value reaches the use case, together with both
        // path ids.
        var output = llmReorderPlanUseCase.execute(
            new LlmReorderPlanUseCase.Input(GraviteeContext.getExecutionContext(), currentUser(), id, planId, request.order())
        );
        return PlanDtoMapper.toDto(output.plan());
    }

    @Path("{apiId}/subscriptions")
    public LlmSubscriptionResource subscriptions() {
        // Acts as a sub-resource locator: with no HTTP method annotation, JAX-RS routes everything
        // under {apiId}/subscriptions to the returned resource, and no @Permissions is declared at
        // this level.
        return resourceContext.getResource(LlmSubscriptionResource.class);
    }

    private User currentUser() {
        // Built anew on each call from the injected security context; nothing is cached.
        return RequestUser.of(securityContext);
    }

    private static UUID parseSourceId(@Nullable String sourceId) {
        // A missing and a blank parameter get the same 400 Missing error, and only a non-blank
        // value goes on to parsing.
        if (sourceId == null || sourceId.isBlank()) {
            throw new WebApplicationException("Missing sourceId parameter", Response.Status.BAD_REQUEST);
        }
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, which becomes 400
            // echoing the raw value; sourceId=abc, for example, yields Invalid sourceId parameter:
            // abc.
            return UUID.fromString(sourceId);
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException("Invalid sourceId parameter: " + sourceId, Response.Status.BAD_REQUEST);
        }
    }

    private static @Nullable LlmStatus parseStatus(@Nullable String status) {
        // An absent or blank value yields null, leaving the status out of the criteria.
        if (status == null || status.isBlank()) return null;
        try {
            // Two spellings are tried. First comes the enum constant name after upper-casing, then
            // the value form through fromValue after lower-casing, so Foo is tried as constant FOO
            // and, failing that, as value foo.
            return LlmStatus.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            try {
                return LlmStatus.fromValue(status.toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                // The request fails with 400 only when both lookups throw
                // IllegalArgumentException.
                throw new WebApplicationException("Invalid status parameter: " + status, Response.Status.BAD_REQUEST);
            }
        }
    }

    private static @Nullable LlmProxyListSort parseSort(@Nullable String sortBy) {
        // A blank value means no sort is requested. Otherwise an empty Optional from the parser
        // becomes 400 carrying the raw value.
        if (sortBy == null || sortBy.isBlank()) return null;
        return LlmProxyListSort.parse(sortBy).orElseThrow(() ->
            new WebApplicationException("Invalid sortBy parameter: " + sortBy, Response.Status.BAD_REQUEST)
        );
    }

    private Function<LlmProvider.Managed, @Nullable String> routingNames() {
        // Reads the environment id from the current execution context, so it must be obtained
        // while handling the request, and the function it returns is bound to that environment.
        return managedProviderRoutingNames.forEnvironment(GraviteeContext.getExecutionContext().getEnvironmentId());
    }

}
