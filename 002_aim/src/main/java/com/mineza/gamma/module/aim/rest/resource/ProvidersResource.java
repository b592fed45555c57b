/*
 * Turns HTTP calls on AI catalog providers into use-case inputs and maps the outputs back to
 * response DTOs. Each handler reads the current organization and/or environment from
 * GraviteeContext, usually builds a ProviderViewer from the per-request SecurityContext, calls one
 * use case, and converts the result with ProviderDtoMapper or an inline mapping. The writes that
 * carry pricing data (create, update, updateModel) also resolve an actor display name through
 * PricingActor and UserService. Apart from the injected collaborators and the security context,
 * the resource keeps no state, so its handlers can be called in any order.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelInventory;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.use_case.CreateProviderUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.DeleteProviderUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.GetProviderModelUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.GetProviderUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.ListProviderConsumersUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.ListProviderModelsUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.ListProviderServicesUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.ListProvidersUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.TestProviderConnectionUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.UpdateProviderModelUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.UpdateProviderUseCase;
import com.mineza.gamma.module.aim.core.provider.use_case.VerifyProviderSlugUseCase;
import com.mineza.gamma.module.aim.rest.PricingActor;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.CreateProviderRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.InventoryModelResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderConsumersResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderServiceResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderServicesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.TestProviderConnectionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.TestProviderConnectionResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.UpdateProviderModelRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.UpdateProviderRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.VerifyProviderSlugRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.VerifyProviderSlugResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.ProviderDtoMapper;

import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The {@code /providers} endpoints: providers, their models, their consumers, connection tests and slug checks, each
 * gated by an {@code ENVIRONMENT_AI_CATALOG} permission with a standard CRUD action.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProvidersResource {

    /**
     * Each endpoint has one use case here; handlers never share or chain use cases.
     */
    private final CreateProviderUseCase createProviderUseCase;
    private final ListProvidersUseCase listProvidersUseCase;
    private final GetProviderUseCase getProviderUseCase;
    private final UpdateProviderUseCase updateProviderUseCase;
    private final DeleteProviderUseCase deleteProviderUseCase;
    private final VerifyProviderSlugUseCase verifyProviderSlugUseCase;
    private final TestProviderConnectionUseCase testProviderConnectionUseCase;
    private final ListProviderModelsUseCase listProviderModelsUseCase;
    private final GetProviderModelUseCase getProviderModelUseCase;
    private final UpdateProviderModelUseCase updateProviderModelUseCase;
    private final ListProviderServicesUseCase listProviderServicesUseCase;
    private final ListProviderConsumersUseCase listProviderConsumersUseCase;
    /**
     * Used only to build the PricingActor display name in create, update and updateModel.
     */
    private final UserService userService;

    /**
     * Injected by JAX-RS for the current request, so viewer() and the PricingActor calls always
     * see the caller of the request being handled.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Constructor injection keeps every use case final. Only securityContext comes in afterwards,
     * through field injection.
     */
    @Inject
    public ProvidersResource(
            CreateProviderUseCase createProviderUseCase,
            ListProvidersUseCase listProvidersUseCase,
            GetProviderUseCase getProviderUseCase,
            UpdateProviderUseCase updateProviderUseCase,
            DeleteProviderUseCase deleteProviderUseCase,
            VerifyProviderSlugUseCase verifyProviderSlugUseCase,
            TestProviderConnectionUseCase testProviderConnectionUseCase,
            ListProviderModelsUseCase listProviderModelsUseCase,
            GetProviderModelUseCase getProviderModelUseCase,
            UpdateProviderModelUseCase updateProviderModelUseCase,
            ListProviderServicesUseCase listProviderServicesUseCase,
            ListProviderConsumersUseCase listProviderConsumersUseCase,
            UserService userService) {
        this.createProviderUseCase = createProviderUseCase;
        this.listProvidersUseCase = listProvidersUseCase;
        this.getProviderUseCase = getProviderUseCase;
        this.updateProviderUseCase = updateProviderUseCase;
        this.deleteProviderUseCase = deleteProviderUseCase;
        this.verifyProviderSlugUseCase = verifyProviderSlugUseCase;
        this.testProviderConnectionUseCase = testProviderConnectionUseCase;
        this.listProviderModelsUseCase = listProviderModelsUseCase;
        this.getProviderModelUseCase = getProviderModelUseCase;
        this.updateProviderModelUseCase = updateProviderModelUseCase;
        this.listProviderServicesUseCase = listProviderServicesUseCase;
        this.listProviderConsumersUseCase = listProviderConsumersUseCase;
        this.userService = userService;
    }

    /** Who is asking, taken from the request's security context. */
    private ProviderViewer viewer() {
        // A new viewer is built on each call from the principal name and the admin flag. It is
        // never cached, so it cannot outlive the request.
        return new ProviderViewer(RequestUser.principalName(securityContext), RequestUser.isAdmin(securityContext));
    }

    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ))
    public PageResponse<ProviderResponse> list(
            @QueryParam("q") String q, @BeanParam PaginationParam pagination) {
        // Queries are scoped to the current environment. The free-text q is passed through
        // unchanged and is null when the parameter is absent.
        ListProvidersUseCase.Output out = listProvidersUseCase.execute(new ListProvidersUseCase.Input(
                GraviteeContext.getCurrentEnvironment(), viewer(), q, pagination.getPage(), pagination.getPerPage()));
        // The page and page size in PaginationInfo are echoed from the request, not from the
        // output. Only totalElements comes from the use case. For example, page 2 with perPage 10
        // and 35 matches returns those two numbers plus 35.
        return new PageResponse<>(
                out.providers().stream().map(ProviderDtoMapper::toResponse).toList(),
                new PaginationInfo(pagination.getPage(), pagination.getPerPage(), out.totalElements()));
    }

    @POST
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.CREATE))
    public Response create(@Valid CreateProviderRequest request) {
        // Unlike most handlers, create passes only the principal name, not a full viewer, so the
        // admin flag does not reach this use case. Connection and models are converted to domain
        // form before the call.
        CreateProviderUseCase.Output out = createProviderUseCase.execute(new CreateProviderUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                RequestUser.principalName(securityContext),
                request.name(),
                request.slug(),
                request.visibility(),
                ProviderDtoMapper.toConnection(request.connection()),
                request.authProfileId(),
                ProviderDtoMapper.toModels(request.models()),
                PricingActor.from(securityContext, userService).displayName()));
        ProviderResponse dto = ProviderDtoMapper.toResponse(out.provider());
        // This replies 201 Created with a relative Location header built from the new id. For
        // example, id 7f... gives "/providers/7f...", and the body is the same DTO.
        return Response.created(URI.create("/providers/" + dto.id())).entity(dto).build();
    }

    /**
     * The available services, each with the auth-profile strategies it accepts, and the connection types with their
     * strategies and publishers. Every list is sorted.
     */
    @GET
    @Path("/_services")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ))
    public ProviderServicesResponse listServices() {
        // No environment, organization or viewer is passed, so the result does not depend on who
        // asks or where.
        ListProviderServicesUseCase.Output out = listProviderServicesUseCase.execute();
        // Despite the method comment, the services and their combinations keep the order the use
        // case returns. Only the strategy lists inside them are sorted, and connection types are
        // ordered by key.
        return new ProviderServicesResponse(
                out.services().stream()
                        .map(service -> new ProviderServiceResponse(
                                service.id(),
                                service.connectionType(),
                                service.acceptedStrategies().stream().sorted().toList(),
                                service.combinations().stream()
                                        .map(combination -> new ProviderServiceResponse.CombinationResponse(
                                                combination.connectionType(),
                                                combination.acceptedStrategies().stream()
                                                        .sorted()
                                                        .toList()))
                                        .toList()))
                        .toList(),
                out.connectionTypes().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(entry -> new ProviderServicesResponse.ConnectionTypeResponse(
                                entry.getKey(),
                                entry.getValue().stream().sorted().toList(),
                                byPublisher(out.publishers().get(entry.getKey()))))
                        .toList());
    }

    /** Each publisher's strategies as a sorted list, keyed by publisher in order; {@code null} stays {@code null}. */
    private static @Nullable Map<String, List<AuthProfileStrategy>> byPublisher(
            @Nullable Map<String, Set<AuthProfileStrategy>> publishers) {
        // out.publishers().get(key) returns null for a connection type without publishers, so the
        // response field stays null rather than becoming an empty map.
        if (publishers == null) {
            return null;
        }
        // TreeMap orders publishers by natural String order. For example, inserting "beta" then
        // "alpha" yields {alpha, beta}, whatever order the source map used.
        TreeMap<String, List<AuthProfileStrategy>> sorted = new TreeMap<>();
        // Strategies are sorted by their natural ordering, so AuthProfileStrategy must be
        // Comparable. A null strategy set for a publisher would fail here.
        publishers.forEach((publisher, strategies) -> sorted.put(publisher, strategies.stream()
                .sorted()
                .toList()));
        return sorted;
    }

    /** The provider-model inventory, filterable by free text, provider and task type, and sorted server side. */
    @GET
    @Path("/models")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ))
    public PageResponse<InventoryModelResponse> listModels(
            @QueryParam("q") String keyword,
            @QueryParam("providerId") UUID providerId,
            @QueryParam("taskType") String taskType,
            @QueryParam("sort") String sort,
            @BeanParam PaginationParam pagination) {
        // sortOf runs while the input is built, so an invalid sort throws
        // ValidationDomainException before the use case is called. The optionalTaskType conversion
        // is done by the mapper, and providerId is null when the parameter is absent.
        ListProviderModelsUseCase.Output out = listProviderModelsUseCase.execute(new ListProviderModelsUseCase.Input(
                GraviteeContext.getCurrentEnvironment(),
                viewer(),
                new ProviderModelInventory.Criteria(
                        keyword, providerId, ProviderDtoMapper.optionalTaskType(taskType), sortOf(sort)),
                pagination.getPage(),
                pagination.getPerPage()));
        // Paging info is echoed as in list: requested page and size, plus the use case's total.
        return new PageResponse<>(
                out.models().stream().map(ProviderDtoMapper::toInventoryResponse).toList(),
                new PaginationInfo(pagination.getPage(), pagination.getPerPage(), out.totalElements()));
    }

    /** One model of the inventory. */
    @GET
    @Path("/{providerId}/models/{modelId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ))
    public InventoryModelResponse getModel(
            @PathParam("providerId") UUID providerId, @PathParam("modelId") UUID modelId) {
        // Both path ids go to the use case together with the viewer. Whether the model belongs to
        // that provider, and whether the viewer may see it, is decided there.
        GetProviderModelUseCase.Output out = getProviderModelUseCase.execute(new GetProviderModelUseCase.Input(
                GraviteeContext.getCurrentEnvironment(), viewer(), providerId, modelId));
        return ProviderDtoMapper.toInventoryResponse(out.entry());
    }

    /** Updates one model's task type, summary and pricing override. */
    @PUT
    @Path("/{providerId}/models/{modelId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE))
    public InventoryModelResponse updateModel(
            @PathParam("providerId") UUID providerId,
            @PathParam("modelId") UUID modelId,
            @Valid UpdateProviderModelRequest request) {
        // pricingOverride and clearPricingOverride are passed as separate values, and how the two
        // combine is left to the use case. The task type goes through the same optional conversion
        // as in listModels.
        UpdateProviderModelUseCase.Output out = updateProviderModelUseCase.execute(new UpdateProviderModelUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                viewer(),
                providerId,
                modelId,
                ProviderDtoMapper.optionalTaskType(request.taskType()),
                request.summary(),
                request.pricingOverride(),
                request.clearPricingOverride(),
                PricingActor.from(securityContext, userService).displayName()));
        // The response includes the propagation result alongside the updated entry, using the
        // two-argument mapper overload.
        return ProviderDtoMapper.toInventoryResponse(out.entry(), out.propagation());
    }

    /**
     * A blank sort means the default; an unknown one is a validation error rather than an unhandled exception.
     */
    private static ProviderModelInventory.Sort sortOf(@Nullable String raw) {
        // Null, empty or whitespace-only input all fall back to IMPORTED_DESC, so clients may omit
        // the sort parameter.
        if (raw == null || raw.isBlank()) {
            return ProviderModelInventory.Sort.IMPORTED_DESC;
        }
        try {
            // Trimming and upper-casing with Locale.ROOT lets " imported_desc " match
            // IMPORTED_DESC in every default locale, including ones whose case rules change the
            // letter i.
            return ProviderModelInventory.Sort.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The untrimmed raw value is echoed in the message. The key
            // provider.models.sort.invalid identifies the error for clients.
            throw new ValidationDomainException(
                    "Sort [" + raw + "] is not one this inventory offers", "provider.models.sort.invalid");
        }
    }

    @GET
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ))
    public Response get(@PathParam("id") UUID id) {
        // Lookup is scoped to the current environment and viewer, and a found provider is returned
        // as 200 with its DTO.
        GetProviderUseCase.Output out = getProviderUseCase.execute(
                new GetProviderUseCase.Input(GraviteeContext.getCurrentEnvironment(), viewer(), id));
        return Response.ok(ProviderDtoMapper.toResponse(out.provider())).build();
    }

    @PUT
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE))
    public Response update(@PathParam("id") UUID id, @Valid UpdateProviderRequest request) {
        // The headers presence flag is computed from the request before mapping. It lets the use
        // case tell whether the client sent a headers value at all, which the mapped connection
        // alone may not show.
        UpdateProviderUseCase.Output out = updateProviderUseCase.execute(new UpdateProviderUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                viewer(),
                id,
                request.name(),
                request.slug(),
                request.visibility(),
                ProviderDtoMapper.toConnection(request.connection()),
                request.connection().headers() != null,
                request.authProfileId(),
                ProviderDtoMapper.toModels(request.models()),
                PricingActor.from(securityContext, userService).displayName()));
        // Like updateModel, the response carries the propagation result next to the updated
        // provider.
        return Response.ok(ProviderDtoMapper.toResponse(out.provider(), out.propagation()))
                .build();
    }

    @GET
    @Path("/{id}/consumers")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ))
    public ProviderConsumersResponse listConsumers(@PathParam("id") UUID id) {
        // The result is split into two lists: consumers with the model names they route to, and
        // deployedOnly entries that carry only id and name.
        ListProviderConsumersUseCase.Output out = listProviderConsumersUseCase.execute(
                new ListProviderConsumersUseCase.Input(GraviteeContext.getCurrentEnvironment(), viewer(), id));
        // Each list keeps the use case's order; nothing is sorted here.
        return new ProviderConsumersResponse(
                out.consumers().stream()
                        .map(routing -> new ProviderConsumersResponse.Consumer(
                                routing.id(), routing.name(), routing.modelNames()))
                        .toList(),
                out.deployedOnly().stream()
                        .map(deployed -> new ProviderConsumersResponse.DeployedConsumer(deployed.id(), deployed.name()))
                        .toList());
    }

    @DELETE
    @Path("/{id}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.DELETE))
    public Response delete(@PathParam("id") UUID id) {
        // The organization is passed as well as the environment. On success the reply is 204 with
        // no body, and failures come from the use case's exceptions.
        deleteProviderUseCase.execute(new DeleteProviderUseCase.Input(
                GraviteeContext.getCurrentOrganization(), GraviteeContext.getCurrentEnvironment(), viewer(), id));
        return Response.noContent().build();
    }

    /**
     * Access is declared with both CREATE and UPDATE actions on the catalog permission. How the
     * two are combined is up to the Permissions check, not this method.
     */
    @POST
    @Path("_test")
    @Permissions(
            @Permission(
                    value = RolePermission.ENVIRONMENT_AI_CATALOG,
                    acls = {RolePermissionAction.CREATE, RolePermissionAction.UPDATE}))
    public TestProviderConnectionResponse test(@Valid TestProviderConnectionRequest request) {
        // The input uses the same connection mapping and headers presence flag as update.
        // providerId and authProfileId are taken from the body as they are.
        TestProviderConnectionUseCase.Output out = testProviderConnectionUseCase.execute(new TestProviderConnectionUseCase.Input(
                GraviteeContext.getCurrentOrganization(),
                GraviteeContext.getCurrentEnvironment(),
                viewer(),
                ProviderDtoMapper.toConnection(request.connection()),
                request.authProfileId(),
                request.providerId(),
                request.connection().headers() != null));
        // The reply reports the credential name, the elapsed time in milliseconds and the
        // discovered models, each mapped through toDiscoveredModelDto.
        return new TestProviderConnectionResponse(
                out.credentialName(),
                out.elapsedMillis(),
                out.models().stream().map(ProviderDtoMapper::toDiscoveredModelDto).toList());
    }

    @POST
    @Path("_verify/slug")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ))
    public VerifyProviderSlugResponse verifySlug(@Valid VerifyProviderSlugRequest request) {
        // Unlike the other handlers, no viewer is passed, only the environment, the slug and the
        // providerId from the body. Only READ is required.
        VerifyProviderSlugUseCase.Output out = verifyProviderSlugUseCase.execute(new VerifyProviderSlugUseCase.Input(
                GraviteeContext.getCurrentEnvironment(), request.slug(), request.providerId()));
        // The reply exposes just the availability flag.
        return new VerifyProviderSlugResponse(out.available());
    }
}
