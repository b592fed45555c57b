/*
 * Exposes the environment's AI catalog models over JSON, with endpoints to page through them, list
 * entries across providers, list provider names, and create, read, update and delete a single
 * model. Each endpoint reads the current environment (and the organization, for writes) from
 * GraviteeContext, packs the request into one use case's Input, and maps the returned domain Model
 * back to a ModelResponse through toResponse. Two domain exceptions become HTTP errors here:
 * InvalidModelException becomes a bad request and ModelInUseException a conflict, each carrying
 * the exception's code and message. The injected SecurityContext supplies the caller's identity,
 * both for the listAll viewer and for the actor stamped on writes.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinitionMapper;
import com.mineza.gamma.module.aim.catalog.rest.error.Conflict;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PageResponse;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationInfo;
import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.catalog.rest.request.ModelRequest;
import com.mineza.gamma.module.aim.catalog.rest.response.ModelResponse;
import com.mineza.gamma.module.aim.core.model.domain_service.ModelListing;
import com.mineza.gamma.module.aim.core.model.exception.InvalidModelException;
import com.mineza.gamma.module.aim.core.model.exception.ModelInUseException;
import com.mineza.gamma.module.aim.core.model.model.CreateModelCommand;
import com.mineza.gamma.module.aim.core.model.model.Model;
import com.mineza.gamma.module.aim.core.model.model.ModelListCriteria;
import com.mineza.gamma.module.aim.core.model.model.UpdateModelCommand;
import com.mineza.gamma.module.aim.core.model.use_case.CreateModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.DeleteModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.GetModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.ListAllModelsUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.ListModelProvidersUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.ListModelUseCase;
import com.mineza.gamma.module.aim.core.model.use_case.UpdateModelUseCase;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelInventory;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.rest.PricingActor;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ModelListEntryResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderPropagationResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.ProviderDtoMapper;

import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.UserService;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ModelsResource {

    /**
     * JAX-RS injects the request's security context here, not through the constructor; listAll,
     * create and update read the caller's principal from it.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Each use case serves one endpoint; userService is only handed to PricingActor to resolve the
     * acting user's id and display name.
     */
    private final CreateModelUseCase createModelUseCase;
    private final GetModelUseCase getModelUseCase;
    private final ListModelUseCase listModelUseCase;
    private final ListAllModelsUseCase listAllModelsUseCase;
    private final ListModelProvidersUseCase listModelProvidersUseCase;
    private final UpdateModelUseCase updateModelUseCase;
    private final DeleteModelUseCase deleteModelUseCase;
    private final UserService userService;

    @Inject
    public ModelsResource(
        CreateModelUseCase createModelUseCase,
        GetModelUseCase getModelUseCase,
        ListModelUseCase listModelUseCase,
        ListAllModelsUseCase listAllModelsUseCase,
        ListModelProvidersUseCase listModelProvidersUseCase,
        UpdateModelUseCase updateModelUseCase,
        DeleteModelUseCase deleteModelUseCase,
        UserService userService
    ) {
        this.createModelUseCase = createModelUseCase;
        this.getModelUseCase = getModelUseCase;
        this.listModelUseCase = listModelUseCase;
        this.listAllModelsUseCase = listAllModelsUseCase;
        this.listModelProvidersUseCase = listModelProvidersUseCase;
        this.updateModelUseCase = updateModelUseCase;
        this.deleteModelUseCase = deleteModelUseCase;
        this.userService = userService;
    }

    /**
     * Sort is resolved by catalogOrderOf before the use case runs, so an unknown sort fails as a
     * 400 without querying. A missing sourceId stays null rather than becoming a string.
     */
    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public PageResponse<ModelResponse> list(
        @QueryParam("q") String query,
        @QueryParam("sourceKind") String sourceKind,
        @QueryParam("sourceId") UUID sourceId,
        @QueryParam("provider") String provider,
        @QueryParam("sort") String sort,
        @BeanParam PaginationParam pagination
    ) {
        // Every filter is applied within this environment only.
        final String envId = GraviteeContext.getCurrentEnvironment();
        final var page = listModelUseCase
            .execute(
                new ListModelUseCase.Input(
                    envId,
                    query,
                    sourceKind,
                    sourceId != null ? sourceId.toString() : null,
                    provider,
                    catalogOrderOf(sort),
                    pagination.getPage(),
                    pagination.getPerPage()
                )
            )
            .page();
        // The response echoes the requested page and perPage, with only the total taken from the
        // use case's page.
        return new PageResponse<>(
            page.content().stream().map(ModelsResource::toResponse).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), page.totalElements())
        );
    }

    /**
     * Unlike list, this endpoint sends a ProviderViewer built from the principal name and admin
     * flag, together with listing criteria. The task type is parsed by ProviderDtoMapper, the sort
     * by sortOf, and results are mapped with ModelListEntryResponse.from rather than toResponse.
     */
    @GET
    @Path("/_all")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public PageResponse<ModelListEntryResponse> listAll(
        @QueryParam("q") String query,
        @QueryParam("providerId") UUID providerId,
        @QueryParam("taskType") String taskType,
        @QueryParam("sort") String sort,
        @BeanParam PaginationParam pagination
    ) {
        final ListAllModelsUseCase.Output output = listAllModelsUseCase.execute(
            new ListAllModelsUseCase.Input(
                GraviteeContext.getCurrentEnvironment(),
                new ProviderViewer(RequestUser.principalName(securityContext), RequestUser.isAdmin(securityContext)),
                new ModelListing.Criteria(
                    query,
                    providerId,
                    ProviderDtoMapper.optionalTaskType(taskType),
                    sortOf(sort)
                ),
                pagination.getPage(),
                pagination.getPerPage()
            )
        );
        // As in list, page and perPage in the pagination info are the requested values, and the
        // total comes from the use case output.
        return new PageResponse<>(
            output.models().stream().map(ModelListEntryResponse::from).toList(),
            new PaginationInfo(pagination.getPage(), pagination.getPerPage(), output.totalElements())
        );
    }

    /**
     * Returns a plain list of provider names for the environment, with no pagination.
     */
    @GET
    @Path("/_providers")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public List<String> listProviders() {
        return listModelProvidersUseCase
            .execute(new ListModelProvidersUseCase.Input(GraviteeContext.getCurrentEnvironment()))
            .providers();
    }

    /**
     * A null or blank sort gives IMPORTED_DESC. Otherwise the value is trimmed and upper-cased
     * with Locale.ROOT, so the result does not depend on the server locale, then matched against
     * the enum constant names. For example, " imported_desc " resolves to IMPORTED_DESC. Any other
     * value raises a bad request with code model.list.sort.invalid and echoes the raw input.
     */
    private static ModelListCriteria.Order catalogOrderOf(@Nullable String sort) {
        if (sort == null || sort.isBlank()) {
            return ModelListCriteria.Order.IMPORTED_DESC;
        }
        try {
            return ModelListCriteria.Order.valueOf(sort.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw com.mineza.gamma.module.aim.catalog.rest.error.BadRequest.of(
                "model.list.sort.invalid",
                "Sort [" + sort + "] is not one this list offers"
            );
        }
    }

    /**
     * Uses the same parsing rules as catalogOrderOf, but against ProviderModelInventory.Sort. An
     * unknown value raises ValidationDomainException with the same code instead of a BadRequest.
     */
    private static ProviderModelInventory.Sort sortOf(@Nullable String sort) {
        if (sort == null || sort.isBlank()) {
            return ProviderModelInventory.Sort.IMPORTED_DESC;
        }
        try {
            return ProviderModelInventory.Sort.valueOf(sort.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ValidationDomainException("Sort [" + sort + "] is not one this list offers", "model.list.sort.invalid");
        }
    }

    /**
     * Rejects a missing body or definition before any context lookup or use case call. A null
     * sourceId is kept null, and the definition is converted with
     * ModelDefinitionMapper.toCoreForWrite.
     */
    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.CREATE) })
    public Response create(ModelRequest input) {
        if (input == null || input.definition() == null) {
            throw com.mineza.gamma.module.aim.catalog.rest.error.BadRequest.of(
                "model.input.invalid",
                "sourceId and definition are required"
            );
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        // The actor is resolved before the write so the use case can record both the user id and
        // the display name.
        final PricingActor.Stamp actor = PricingActor.from(securityContext, userService);
        try {
            final Model created = createModelUseCase
                .execute(
                    new CreateModelUseCase.Input(
                        new CreateModelCommand(
                            input.entityId(),
                            input.sourceId() != null ? input.sourceId().toString() : null,
                            input.metadata(),
                            ModelDefinitionMapper.toCoreForWrite(input.definition())
                        ),
                        GraviteeContext.getCurrentOrganization(),
                        envId,
                        actor.userId(),
                        actor.displayName()
                    )
                )
                .model();
            // Replies 201 Created with the new model in the body; propagation is reported as NONE
            // through the one-argument toResponse.
            return Response.status(Response.Status.CREATED).entity(toResponse(created)).build();
        } catch (final InvalidModelException e) {
            // Validation failures inside the use case surface as 400 with the domain error's own
            // code.
            throw com.mineza.gamma.module.aim.catalog.rest.error.BadRequest.of(e.code(), e.getMessage());
        }
    }

    /**
     * JAX-RS converts the path segment to a UUID, so a malformed id fails before this method runs.
     * The id is passed on as a string.
     */
    @GET
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.READ) })
    public ModelResponse get(@PathParam("id") UUID id) {
        final var model = getModelUseCase
            .execute(new GetModelUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString()))
            .model();
        return toResponse(model);
    }

    /**
     * Applies the same body checks and actor stamping as create. The use case output carries a
     * ProviderPropagation, which is passed into the response so callers see what the update
     * propagated.
     */
    @PUT
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.UPDATE) })
    public ModelResponse update(@PathParam("id") UUID id, ModelRequest input) {
        if (input == null || input.definition() == null) {
            throw com.mineza.gamma.module.aim.catalog.rest.error.BadRequest.of(
                "model.input.invalid",
                "sourceId and definition are required"
            );
        }
        final String envId = GraviteeContext.getCurrentEnvironment();
        final PricingActor.Stamp actor = PricingActor.from(securityContext, userService);
        try {
            final UpdateModelUseCase.Output output = updateModelUseCase.execute(
                new UpdateModelUseCase.Input(
                    GraviteeContext.getCurrentOrganization(),
                    envId,
                    id.toString(),
                    new UpdateModelCommand(
                        input.entityId(),
                        input.sourceId() != null ? input.sourceId().toString() : null,
                        input.metadata(),
                        ModelDefinitionMapper.toCoreForWrite(input.definition())
                    ),
                    actor.userId(),
                    actor.displayName()
                )
            );
            return toResponse(output.model(), output.propagation());
        } catch (final InvalidModelException e) {
            throw com.mineza.gamma.module.aim.catalog.rest.error.BadRequest.of(e.code(), e.getMessage());
        }
    }

    /**
     * Replies 204 No Content on success. A model still in use yields 409 Conflict, carrying the
     * domain code and message.
     */
    @DELETE
    @Path("/{id}")
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = RolePermissionAction.DELETE) })
    public Response delete(@PathParam("id") UUID id) {
        try {
            deleteModelUseCase.execute(new DeleteModelUseCase.Input(GraviteeContext.getCurrentEnvironment(), id.toString()));
            return Response.noContent().build();
        } catch (final ModelInUseException e) {
            throw Conflict.of(e.code(), e.getMessage());
        }
    }

    /**
     * Used by create, get and list, where no provider propagation applies, so it supplies
     * ProviderPropagation.NONE.
     */
    private static ModelResponse toResponse(Model model) {
        return toResponse(model, ProviderPropagation.NONE);
    }

    /**
     * Stored string ids are parsed back to UUIDs, and UUID.fromString throws
     * IllegalArgumentException for a value not in UUID form. A null sourceId or parentId stays
     * null. The entity id is the slug qualified with the "model" kind by CatalogEntityId.qualify,
     * and the definition is mapped back with ModelDefinitionMapper.toCatalog.
     */
    private static ModelResponse toResponse(Model model, ProviderPropagation propagation) {
        return new ModelResponse(
            UUID.fromString(model.id()),
            CatalogEntityId.qualify("model", model.slug()),
            model.slug(),
            model.sourceId() != null ? UUID.fromString(model.sourceId()) : null,
            model.sourceKind(),
            model.parentId() != null ? UUID.fromString(model.parentId()) : null,
            model.environmentId(),
            model.organizationId(),
            model.creationDate(),
            model.updateDate(),
            model.metadata(),
            ModelDefinitionMapper.toCatalog(model.definition()),
            ProviderPropagationResponse.from(propagation)
        );
    }
}
