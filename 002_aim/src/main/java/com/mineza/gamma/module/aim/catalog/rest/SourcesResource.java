/*
 * Serves the AI catalog's source endpoints over JSON: it creates, reads, updates, lists and
 * deletes sources, imports models and MCP servers from them, and resyncs both. Each handler checks
 * the request's shape and reads the environment (and, for writes, the organization) from
 * GraviteeContext. It then calls one use case, maps the core result through the adapters, and
 * turns domain exceptions into the API's BadRequest, Conflict, ApiNotImportable or BadGateway
 * errors. The Bean Validation validator and the per-request securityContext are shared by the
 * handlers. The MCP import and resync handlers load the source before calling their use case, and
 * resyncModels refreshes provider templates before reconciling models.
 */
package com.mineza.gamma.module.aim.catalog.rest;

import com.mineza.gamma.module.aim.catalog.imports.ImportCandidatesRequest;
import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.imports.LlmProvidersTemplateLoader;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoverRequest;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoverResult;
import com.mineza.gamma.module.aim.catalog.imports.McpServerImportRequest;
import com.mineza.gamma.module.aim.catalog.imports.ModelImportCandidate;
import com.mineza.gamma.module.aim.catalog.imports.ModelImportRequest;
import com.mineza.gamma.module.aim.catalog.imports.ModelImportResult;
import com.mineza.gamma.module.aim.catalog.imports.ModelResyncResult;
import com.mineza.gamma.module.aim.catalog.imports.SourceIntegrationTemplate;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;
import com.mineza.gamma.module.aim.catalog.rest.error.ApiNotImportable;
import com.mineza.gamma.module.aim.catalog.rest.error.BadGateway;
import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.error.StudiosInUseDetails;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.CatalogSourceRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.CatalogSourceResponse;
import com.mineza.gamma.module.aim.catalog.rest.response.McpServerImportResponse;
import com.mineza.gamma.module.aim.catalog.rest.response.McpServerResponse;
import com.mineza.gamma.module.aim.catalog.rest.response.SourcesSettingsResponse;
import com.mineza.gamma.module.aim.core.apim_api.exception.ApiNotImportableException;
import com.mineza.gamma.module.aim.core.mcp_server.exception.InvalidMcpServerException;
import com.mineza.gamma.module.aim.core.mcp_server.exception.McpServerAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp_server.model.ImportMcpServerCommand;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServer;
import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.DiscoverMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ImportMcpServerUseCase;
import com.mineza.gamma.module.aim.core.mcp_server.use_case.ResyncMcpServerUseCase;
import com.mineza.gamma.module.aim.core.source.exception.SourceInUseException;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.use_case.CreateSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.DeleteSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.GetSourceUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ImportModelsUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ListModelImportCandidatesUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ListSourcesUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.ResyncModelsUseCase;
import com.mineza.gamma.module.aim.core.source.use_case.UpdateSourceUseCase;
import com.mineza.gamma.module.aim.infra.adapter.mcp_server.McpServerDiscoveryAdapter;
import com.mineza.gamma.module.aim.infra.adapter.model.ModelAdapter;
import com.mineza.gamma.module.aim.infra.adapter.source.SourceAdapter;
import com.mineza.gamma.module.aim.infra.adapter.source.SourceImportMappers;
import com.mineza.gamma.module.aim.rest.RequestUser;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The Source surface:
 * <ul>
 *   <li>{@code GET}: list the sources, paginated;</li>
 *   <li>{@code POST}: create one (returns {@code 200} on dedup, {@code 201} on create);</li>
 *   <li>{@code GET /{id}}: get one.</li>
 * </ul>
 * Read routes require {@code ENVIRONMENT_AI_CATALOG / READ}, writes {@code [C/U/D]}.
 */
@Component
@Produces("application/json")
@Consumes("application/json")
public class SourcesResource {

    private final ListSourcesUseCase listSourcesUseCase;
    private final GetSourceUseCase getSourceUseCase;
    private final CreateSourceUseCase createSourceUseCase;
    private final UpdateSourceUseCase updateSourceUseCase;
    private final DeleteSourceUseCase deleteSourceUseCase;
    private final ListModelImportCandidatesUseCase listModelImportCandidatesUseCase;
    private final ImportModelsUseCase importModelsUseCase;
    private final ResyncModelsUseCase resyncModelsUseCase;
    /**
     * Supplies the templates route and is given freshly fetched provider templates by
     * resyncModels, so later template reads reflect the last successful refresh.
     */
    private final LlmProviderIntegrationCatalog integrationCatalog;
    /**
     * Tells whether the remote provider registry is enabled (exposed by settings) and fetches it
     * in resyncModels.
     */
    private final LlmProvidersTemplateLoader providersLoader;
    private final DiscoverMcpServerUseCase discoverMcpServerUseCase;
    private final ImportMcpServerUseCase importMcpServerUseCase;
    private final ResyncMcpServerUseCase resyncMcpServerUseCase;
    /**
     * Built in the constructor rather than injected, and used only by validateDefinition for
     * create and update bodies.
     */
    private final Validator validator;

    /**
     * Injected per request by JAX-RS; currentUserId still guards against it being null, while
     * create and update hand it to RequestUser.of as is.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    public SourcesResource(
        ListSourcesUseCase listSourcesUseCase,
        GetSourceUseCase getSourceUseCase,
        CreateSourceUseCase createSourceUseCase,
        UpdateSourceUseCase updateSourceUseCase,
        DeleteSourceUseCase deleteSourceUseCase,
        ListModelImportCandidatesUseCase listModelImportCandidatesUseCase,
        ImportModelsUseCase importModelsUseCase,
        ResyncModelsUseCase resyncModelsUseCase,
        LlmProviderIntegrationCatalog integrationCatalog,
        LlmProvidersTemplateLoader providersLoader,
        DiscoverMcpServerUseCase discoverMcpServerUseCase,
        ImportMcpServerUseCase importMcpServerUseCase,
        ResyncMcpServerUseCase resyncMcpServerUseCase
    ) {
        this.listSourcesUseCase = listSourcesUseCase;
        this.getSourceUseCase = getSourceUseCase;
        this.createSourceUseCase = createSourceUseCase;
        this.updateSourceUseCase = updateSourceUseCase;
        this.deleteSourceUseCase = deleteSourceUseCase;
        this.listModelImportCandidatesUseCase = listModelImportCandidatesUseCase;
        this.importModelsUseCase = importModelsUseCase;
        this.resyncModelsUseCase = resyncModelsUseCase;
        this.integrationCatalog = integrationCatalog;
        this.providersLoader = providersLoader;
        this.discoverMcpServerUseCase = discoverMcpServerUseCase;
        this.importMcpServerUseCase = importMcpServerUseCase;
        this.resyncMcpServerUseCase = resyncMcpServerUseCase;
        // Uses the default Bean Validation provider found on the classpath, so the constraints
        // checked are whatever annotations SourceDefinition carries.
        var factory = Validation.buildDefaultValidatorFactory();
        this.validator = factory.getValidator();
    }

    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public PageResponse<CatalogSourceResponse> list(@QueryParam("sourceKind") String sourceKind, @BeanParam PaginationParam pagination) {
        // The environment comes from the request-bound GraviteeContext, so every listing is scoped
        // to the caller's current environment; sourceKind is passed through unchanged, including
        // null.
        var envId = GraviteeContext.getCurrentEnvironment();
        var page = this.listSourcesUseCase.execute(
                new ListSourcesUseCase.Input(envId, sourceKind, pagination.getPage(), pagination.getPerPage())
            ).page();
        // Page and perPage are echoed from the request, while the total comes from the use case's
        // page, so the client can compute the page count.
        return new PageResponse<>(
            page.content().stream().map(SourcesResource::toResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE }))
    public Response create(CatalogSourceRequest input) {
        // Rejects a missing body, kind or definition before validation, so validateDefinition
        // never receives null; the error code matches the one used for constraint violations.
        if (input == null || input.sourceKind() == null || input.definition() == null) {
            throw BadRequest.of("source.input.invalid", "sourceKind and definition are required");
        }
        // Validation runs before any context lookup or use case call, so an invalid definition
        // causes no create.
        validateDefinition(input.definition());
        var envId = GraviteeContext.getCurrentEnvironment();
        var orgId = GraviteeContext.getCurrentOrganization();
        CreateSourceUseCase.Output result;
        try {
            // The catalog-level definition is converted to the core model here, and the acting
            // user is taken from the security context for the use case.
            result = this.createSourceUseCase.execute(
                new CreateSourceUseCase.Input(
                    envId,
                    orgId,
                    input.sourceKind(),
                    SourceAdapter.INSTANCE.toCoreDefinition(input.definition()),
                    RequestUser.of(securityContext)
                )
            );
        } catch (ApiNotImportableException e) {
            // A non-importable API is reported through the dedicated ApiNotImportable error.
            throw ApiNotImportable.of(e);
        }
        // 201 on create, 200 on dedup.
        return Response.status(result.created() ? Response.Status.CREATED : Response.Status.OK)
            .entity(toResponse(result.source()))
            .build();
    }

    @POST
    @Path("/_discover")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public McpDiscoverResult discover(McpDiscoverRequest request) {
        if (request == null || request.endpoint() == null || request.transport() == null) {
            throw BadRequest.of("discover.input.invalid", "endpoint and transport are required");
        }
        // Only the exact string "http" passes; "HTTP" or any other transport is rejected with the
        // same error code as a missing field.
        if (!"http".equals(request.transport())) {
            throw BadRequest.of("discover.input.invalid", "transport must be 'http' (Streamable HTTP)");
        }
        // Blank strings count as absent, so a header name of "Authorization" with an empty value
        // still counts as static auth, while two blank fields do not.
        boolean hasStaticAuth =
            (request.authHeaderName() != null && !request.authHeaderName().isBlank()) ||
            (request.authHeaderValue() != null && !request.authHeaderValue().isBlank());
        // Both credential styles together are refused; OAuth alone, static alone, or neither may
        // proceed.
        if (request.oauth() != null && hasStaticAuth) {
            throw BadRequest.of("discover.input.invalid", "static credential and OAuth are mutually exclusive");
        }
        // The request's OAuth block is copied into the use case's own record, or left null so the
        // use case sees no OAuth at all.
        var oauth =
            request.oauth() == null
                ? null
                : new DiscoverMcpServerUseCase.OAuth(
                    request.oauth().clientId(),
                    request.oauth().clientSecret(),
                    request.oauth().tokenUrl(),
                    request.oauth().scope()
                );
        try {
            // Probes the endpoint with the given credentials; the discovered core server is then
            // mapped to the API result by the adapter.
            var discovered = this.discoverMcpServerUseCase.execute(
                    new DiscoverMcpServerUseCase.Input(
                        request.endpoint(),
                        request.transport(),
                        request.authHeaderName(),
                        request.authHeaderValue(),
                        oauth
                    )
                ).server();
            return McpServerDiscoveryAdapter.toDiscoverResult(discovered);
        } catch (InvalidMcpServerException e) {
            // An InvalidMcpServerException becomes a 400 that keeps the exception's own code and
            // message.
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    @GET
    @Path("/templates")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public List<SourceIntegrationTemplate> templates() {
        // Returns the catalog's current templates, which a remote refresh in resyncModels may have
        // replaced.
        return this.integrationCatalog.templates();
    }

    @GET
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public CatalogSourceResponse get(@PathParam("id") UUID id) {
        var envId = GraviteeContext.getCurrentEnvironment();
        // The id is parsed as a UUID before this method runs and is handed to the use case as its
        // string form, scoped to the current environment.
        return toResponse(this.getSourceUseCase.execute(new GetSourceUseCase.Input(envId, id.toString())).source());
    }

    @PUT
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }))
    public CatalogSourceResponse update(@PathParam("id") UUID id, CatalogSourceRequest input) {
        // Same required-field check and validation as create, applied before the update use case
        // is called.
        if (input == null || input.sourceKind() == null || input.definition() == null) {
            throw BadRequest.of("source.input.invalid", "sourceKind and definition are required");
        }
        validateDefinition(input.definition());
        var envId = GraviteeContext.getCurrentEnvironment();
        Source updated;
        try {
            // Unlike get, update also passes the organization and the acting user, and the source
            // kind may be sent anew with the definition.
            updated =
                this.updateSourceUseCase.execute(
                        new UpdateSourceUseCase.Input(
                            envId,
                            GraviteeContext.getCurrentOrganization(),
                            id.toString(),
                            input.sourceKind(),
                            SourceAdapter.INSTANCE.toCoreDefinition(input.definition()),
                            RequestUser.of(securityContext)
                        )
                    ).source();
        } catch (ApiNotImportableException e) {
            // Same mapping as in create: a non-importable API surfaces as the ApiNotImportable
            // error.
            throw ApiNotImportable.of(e);
        }
        return toResponse(updated);
    }

    @POST
    @Path("/{id}/import-candidates")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public PageResponse<ModelImportCandidate> listImportCandidates(
        @PathParam("id") UUID id,
        ImportCandidatesRequest request,
        @BeanParam PaginationParam pagination
    ) {
        // The candidates are fetched in full, then paginated in memory via subList below.
        final String azureToken = request == null ? null : request.azureToken();
        // The optional Azure token from the body is forwarded to the use case; a missing body
        // simply means no token.
        var envId = GraviteeContext.getCurrentEnvironment();
        // Each core candidate is mapped to the catalog form before paging, so the total counts
        // mapped candidates.
        var all = this.listModelImportCandidatesUseCase
            .execute(new ListModelImportCandidatesUseCase.Input(envId, id.toString(), azureToken))
            .candidates()
            .stream()
            .map(SourceImportMappers::toCatalog)
            .toList();
        int total = all.size();
        // Clamps the offset into [0, total]: with perPage 10 and 25 candidates, page 3 gives from
        // 20, page 4 gives from 25 (an empty page), and page 0 gives (0-1)*10 = -10, clamped to 0.
        int from = Math.max(0, Math.min((pagination.getPage() - 1) * pagination.getPerPage(), total));
        // The end stays at or below total, so page 3 above ends at 25 and returns 5 items, and
        // subList never goes out of range.
        int to = Math.min(from + pagination.getPerPage(), total);
        return new PageResponse<>(
            all.subList(from, to),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), total)
        );
    }

    @POST
    @Path("/{id}/imports/models")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE }))
    public ModelImportResult importModels(@PathParam("id") UUID id, ModelImportRequest request) {
        // At least one candidate id is required; an empty list is refused as a 400 rather than
        // running an import of nothing.
        if (request == null || request.candidateIds() == null || request.candidateIds().isEmpty()) {
            throw BadRequest.of("import.input.invalid", "candidateIds is required and must not be empty");
        }
        var envId = GraviteeContext.getCurrentEnvironment();
        // The import runs for the current environment and organization, with the same optional
        // Azure token that listing candidates accepts.
        var result =
            this.importModelsUseCase.execute(
                    new ImportModelsUseCase.Input(
                        envId,
                        GraviteeContext.getCurrentOrganization(),
                        id.toString(),
                        request.candidateIds(),
                        request.azureToken()
                    )
                ).result();
        // Imported and skipped counts are copied as is, and each imported core model is mapped to
        // its catalog form.
        return new ModelImportResult(
            result.imported(),
            result.skipped(),
            result.items().stream().map(ModelAdapter.INSTANCE::toCatalog).toList()
        );
    }

    @GET
    @Path("/_settings")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }))
    public SourcesSettingsResponse settings() {
        // Lets clients know whether a registry refresh will be attempted when they trigger a model
        // resync.
        return new SourcesSettingsResponse(this.providersLoader.isRemoteEnabled());
    }

    @POST
    @Path("/_resync-models")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }))
    public ModelResyncResult resyncModels() {
        // When the remote registry is enabled, refresh the provider templates first, then delegate the
        // per-model reconciliation to the use case and map its core result to the API one.
        if (this.providersLoader.isRemoteEnabled()) {
            // An empty Optional and an empty template list are both treated as a failed fetch,
            // giving a 502 before the catalog or any model is touched.
            var fetched = this.providersLoader.tryRefresh().orElse(null);
            if (fetched == null || fetched.isEmpty()) {
                throw BadGateway.of("providers.refresh.failed", "Could not fetch the latest provider registry");
            }
            // Templates are swapped in before the resync, so the reconciliation below runs against
            // the freshly fetched registry.
            this.integrationCatalog.refreshTemplates(fetched);
        }
        // When the remote registry is disabled, the resync runs against the templates already held
        // by the catalog.
        var result = this.resyncModelsUseCase.execute(new ResyncModelsUseCase.Input(GraviteeContext.getCurrentEnvironment())).result();
        // Copies all six counters from the core result into the API result, one to one.
        return new ModelResyncResult(
            result.updated(),
            result.unchanged(),
            result.notInRegistry(),
            result.newAvailable(),
            result.providersRemoved(),
            result.failed()
        );
    }

    @POST
    @Path("/{id}/imports/mcp-server")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.CREATE }))
    public McpServerImportResponse importMcpServer(@PathParam("id") UUID id, McpServerImportRequest request) {
        // The client must echo the endpoint, the transport and the discovery result it got from
        // the discover route.
        if (request == null || request.discoverResult() == null || request.endpoint() == null || request.transport() == null) {
            throw BadRequest.of("import.input.invalid", "endpoint, transport and discoverResult are required");
        }
        var envId = GraviteeContext.getCurrentEnvironment();
        var orgId = GraviteeContext.getCurrentOrganization();
        // Loading the source first supplies its id and kind to the command; if this lookup throws,
        // the import is not attempted.
        var source = this.getSourceUseCase.execute(new GetSourceUseCase.Input(envId, id.toString())).source();
        try {
            // Import runs for the current organization and environment on behalf of the
            // principal's name, which may be null.
            var output = this.importMcpServerUseCase.execute(
                    new ImportMcpServerUseCase.Input(toImportCommand(source, request), orgId, envId, currentUserId())
                );
            return toImportResponse(output.server(), output.toolCount(), output.promptCount(), output.resourceCount());
        } catch (McpServerAlreadyExistsException e) {
            // A server that already exists becomes a 409 carrying the exception's code and
            // message.
            throw Conflict.of(e.code(), e.getMessage());
        }
    }

    /**
     * Build the import command from the source, the request's connection settings and the
     * discovery result.
     */
    private static ImportMcpServerCommand toImportCommand(Source source, McpServerImportRequest request) {
        // Connection and auth fields are copied from the request as given; the first and fourth
        // constructor arguments are passed as null.
        var connection = new McpServerExtensions(
            null,
            request.transport(),
            request.endpoint(),
            null,
            request.authType(),
            request.authHeaderName(),
            request.authHeaderValue(),
            request.oauthClientId(),
            request.oauthTokenUrl(),
            request.oauthScope(),
            request.oauthClientSecret()
        );
        // The discovery result sent by the client is turned back into the core discovered server,
        // so the import uses what the client submitted rather than probing again.
        return new ImportMcpServerCommand(
            source.id(),
            source.sourceKind(),
            connection,
            McpServerDiscoveryAdapter.toDiscoveredServer(request.discoverResult())
        );
    }

    /**
     * Map the core {@link McpServer} to the import response: the server as a {@link McpServerResponse},
     * alongside the discovered counts.
     */
    private static McpServerImportResponse toImportResponse(McpServer server, int toolCount, int promptCount, int resourceCount) {
        // The counts come from the use case output and are passed through beside the mapped
        // server.
        return new McpServerImportResponse(McpServerResponse.fromCoreServer(server), toolCount, promptCount, resourceCount);
    }

    // Re-syncs the MCP server of the given source. No body: the use case works from the stored source.
    @POST
    @Path("/{id}/imports/mcp-server/resync")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.UPDATE }))
    public McpServerImportResponse resyncMcpServer(@PathParam("id") UUID id) {
        var envId = GraviteeContext.getCurrentEnvironment();
        var orgId = GraviteeContext.getCurrentOrganization();
        // The source must exist in the current environment; only its id is passed on, and the use
        // case works from what is stored.
        var source = this.getSourceUseCase.execute(new GetSourceUseCase.Input(envId, id.toString())).source();
        try {
            // Resync runs with the same organization, environment and principal-name inputs that
            // the import uses.
            var output = this.resyncMcpServerUseCase.execute(
                    new ResyncMcpServerUseCase.Input(source.id(), orgId, envId, currentUserId())
                );
            return toImportResponse(output.server(), output.toolCount(), output.promptCount(), output.resourceCount());
        } catch (InvalidMcpServerException e) {
            // Invalid server data met during resync becomes a 400 with the exception's own code,
            // as in discover.
            throw BadRequest.of(e.code(), e.getMessage());
        }
    }

    /**
     * Gives the principal's name for the MCP use cases, or null when there is no security context
     * or no authenticated principal.
     */
    private String currentUserId() {
        var principal = securityContext != null ? securityContext.getUserPrincipal() : null;
        return principal != null ? principal.getName() : null;
    }

    @DELETE
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.DELETE }))
    public Response delete(@PathParam("id") UUID id) {
        var envId = GraviteeContext.getCurrentEnvironment();
        try {
            // Deletion is scoped to the current environment; nothing is returned on success.
            this.deleteSourceUseCase.execute(new DeleteSourceUseCase.Input(envId, id.toString()));
        } catch (SourceInUseException e) {
            // The source is still referenced by studios: surface the referrers in the conflict details.
            throw Conflict.of(e.code(), e.getMessage(), StudiosInUseDetails.of(e.references()));
        }
        // Success answers 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Two-step mapping: the core Source goes to its catalog form through SourceAdapter, then to
     * the response record; being static, it serves as the method reference in list.
     */
    private static CatalogSourceResponse toResponse(Source source) {
        return CatalogSourceResponse.fromCore(SourceAdapter.INSTANCE.toCatalog(source));
    }

    private void validateDefinition(SourceDefinition definition) {
        // Checks every constraint on the definition at once, so all violations are reported
        // together rather than one at a time.
        var violations = this.validator.validate(definition);
        if (violations.isEmpty()) {
            return;
        }
        // The violations are joined into the error message so the API returns a useful reason.
        var message = violations
            .stream()
            .map(v -> {
                // An empty property path means a constraint on the whole object, so only its
                // message is used.
                var path = v.getPropertyPath().toString();
                // With path "name" and message "must not be blank" this gives "name must not be
                // blank"; several such entries are joined with "; ".
                return path.isEmpty() ? v.getMessage() : path + " " + v.getMessage();
            })
            .collect(Collectors.joining("; "));
        // Uses the same code as the missing-field check, so clients get one code for every
        // malformed source body.
        throw BadRequest.of("source.input.invalid", message);
    }

}
