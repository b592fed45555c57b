/*
 * Exposes authorization entities over REST under /entities: single and bulk create-or-replace, a
 * previewable file import, listing with filters and paging, get, update, delete with cascade, bulk
 * delete, bulk activation and the import limit. Each endpoint runs its body inside
 * AuthzCalls.execute, turns the request into one use case's Input, calls that use case and maps
 * its output to a response DTO. Write endpoints resolve the caller from the per-request
 * SecurityContext and take the environment from that caller. The get, list and limit endpoints
 * read the environment from GraviteeContext instead. The bulk import validates items one at a time
 * and reports failures by request index instead of failing the whole call.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.entity.exception.AuthzEntityNotFoundException;
import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.model.UpdateAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.use_case.BulkDeleteAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.BulkImportAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.BulkSetAuthzEntitiesActiveUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.DeleteAuthzEntityUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.FindPageAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.GetAuthzEntityUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.GetEntityImportLimitsUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.ImportAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.UpdateAuthzEntityUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.UpsertAuthzEntityUseCase;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.rest.dto.AuthzCascadeResponse;
import com.mineza.gamma.authorization.rest.dto.AuthzEntityRequest;
import com.mineza.gamma.authorization.rest.dto.AuthzEntityResponse;
import com.mineza.gamma.authorization.rest.dto.BulkAuthzEntityRequest;
import com.mineza.gamma.authorization.rest.dto.BulkAuthzEntityResponse;
import com.mineza.gamma.authorization.rest.dto.BulkDeleteAuthzEntitiesRequest;
import com.mineza.gamma.authorization.rest.dto.BulkDeleteAuthzEntitiesResponse;
import com.mineza.gamma.authorization.rest.dto.BulkSetAuthzEntitiesActiveRequest;
import com.mineza.gamma.authorization.rest.dto.BulkSetAuthzEntitiesActiveResponse;
import com.mineza.gamma.authorization.rest.dto.EntityImportLimitsResponse;
import com.mineza.gamma.authorization.rest.dto.ImportAuthzEntitiesRequest;
import com.mineza.gamma.authorization.rest.dto.ImportAuthzEntitiesResponse;
import com.mineza.gamma.authorization.rest.dto.PagedResponseDto;
import com.mineza.gamma.authorization.rest.dto.UpdateAuthzEntityRequest;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.mapper.entity.AuthzEntityDtoMapper;
import com.mineza.gamma.authorization.rest.resource.mapper.entity.EntityImportDtoMapper;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * JAX-RS root resource for /entities, reading and writing JSON; its only per-request state is the
 * injected securityContext, while the use case fields are set once in the constructor.
 */
@Path("/entities")
@Tag(name = "Entities")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AuthzEntitiesResource {

    static final int MAX_ENTITY_IDS = 1000; // upper bound, used by the @Size on list's entityId filter

    /**
     * Each of the ten use cases backs exactly one endpoint below, so adding an endpoint usually
     * means adding a use case field, a constructor parameter and a null check together.
     */
    private final UpsertAuthzEntityUseCase upsertUseCase;
    private final BulkImportAuthzEntitiesUseCase bulkImportUseCase;
    private final FindPageAuthzEntitiesUseCase findPageUseCase;
    private final GetAuthzEntityUseCase getUseCase;
    private final UpdateAuthzEntityUseCase updateUseCase;
    private final DeleteAuthzEntityUseCase deleteUseCase;
    private final ImportAuthzEntitiesUseCase importUseCase;
    private final GetEntityImportLimitsUseCase importLimitsUseCase;
    private final BulkDeleteAuthzEntitiesUseCase bulkDeleteUseCase;
    private final BulkSetAuthzEntitiesActiveUseCase bulkSetActiveUseCase;

    /**
     * Filled in by JAX-RS for each request; only the write endpoints read it, by passing it to
     * AuthzCallerResolver.resolve, while read endpoints never touch it.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Every dependency goes through Objects.requireNonNull, so a missing binding fails at
     * construction with a NullPointerException naming the parameter, not later inside a request.
     */
    @Inject
    public AuthzEntitiesResource(
        UpsertAuthzEntityUseCase upsertUseCase,
        BulkImportAuthzEntitiesUseCase bulkImportUseCase,
        FindPageAuthzEntitiesUseCase findPageUseCase,
        GetAuthzEntityUseCase getUseCase,
        UpdateAuthzEntityUseCase updateUseCase,
        DeleteAuthzEntityUseCase deleteUseCase,
        ImportAuthzEntitiesUseCase importUseCase,
        GetEntityImportLimitsUseCase importLimitsUseCase,
        BulkDeleteAuthzEntitiesUseCase bulkDeleteUseCase,
        BulkSetAuthzEntitiesActiveUseCase bulkSetActiveUseCase
    ) {
        this.upsertUseCase = Objects.requireNonNull(upsertUseCase, "upsertUseCase must not be null");
        this.bulkImportUseCase = Objects.requireNonNull(bulkImportUseCase, "bulkImportUseCase must not be null");
        this.findPageUseCase = Objects.requireNonNull(findPageUseCase, "findPageUseCase must not be null");
        this.getUseCase = Objects.requireNonNull(getUseCase, "getUseCase must not be null");
        this.updateUseCase = Objects.requireNonNull(updateUseCase, "updateUseCase must not be null");
        this.deleteUseCase = Objects.requireNonNull(deleteUseCase, "deleteUseCase must not be null");
        this.importUseCase = Objects.requireNonNull(importUseCase, "importUseCase must not be null");
        this.importLimitsUseCase = Objects.requireNonNull(importLimitsUseCase, "importLimitsUseCase must not be null");
        this.bulkDeleteUseCase = Objects.requireNonNull(bulkDeleteUseCase, "bulkDeleteUseCase must not be null");
        this.bulkSetActiveUseCase = Objects.requireNonNull(bulkSetActiveUseCase, "bulkSetActiveUseCase must not be null");
    }

    /*
     * entityType is frozen at first upsert, attributes/parents are overwritten wholesale
     */

    @POST
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES,
                acls = { RolePermissionAction.CREATE, RolePermissionAction.UPDATE }
            ),
        }
    )
    @Operation(
        operationId = "upsertEntity",
        summary = "Create or replace an entity",
        description = (
            "Creates the entity and returns 201 when the entityId is new. " +
            "Replaces the stored entity in full and returns 200 when the entityId already exists. " +
            "`source` accepts `local` or `gravitee-catalog`, and defaults to `local` when omitted. " +
            "Every other source belongs to a sync and is rejected here."
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "201",
                description = "The entity was created",
                content = @Content(schema = @Schema(implementation = AuthzEntityResponse.class))
            ),
            @ApiResponse(
                responseCode = "200",
                description = "The entity was replaced",
                content = @Content(schema = @Schema(implementation = AuthzEntityResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The entityId, entityType or source is not valid",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                responseCode = "409",
                description = "An entity with this entityId already exists with another entityType",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public Response upsert(@NotNull @Valid AuthzEntityRequest request) {
        // The command gets its environment from the resolved caller, not from the body, and
        // carries every other request field unchanged, including a possibly null source or active
        // value, for the use case to default or reject.
        return AuthzCalls.execute(() -> {
            // Resolving the caller inside the lambda means an exception from the resolver is
            // raised within AuthzCalls.execute, just like a failure from the use case.
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            UpsertAuthzEntityUseCase.Output result = upsertUseCase.execute(
                new UpsertAuthzEntityUseCase.Input(
                    caller,
                    new CreateOrReplaceAuthzEntityCommand(
                        caller.environmentId(),
                        request.entityId(),
                        request.kind(),
                        request.entityType(),
                        request.attributes(),
                        request.parents(),
                        request.source(),
                        request.targets(),
                        request.active()
                    )
                )
            );
            // The created flag alone chooses the status: the first upsert of a new entityId
            // returns 201, a repeat with the same entityId returns 200, and both carry the same
            // DTO shape.
            Response.Status status = result.created() ? Response.Status.CREATED : Response.Status.OK;
            return Response.status(status).entity(AuthzEntityDtoMapper.toDto(result.entity())).build();
        });
    }

    /**
     * Validates each item on its own, collects the valid ones into commands and the invalid ones
     * into errors, then makes one bulk use case call with only the valid commands.
     */
    @POST
    @Path("/_bulk")
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES,
                acls = { RolePermissionAction.CREATE, RolePermissionAction.UPDATE }
            ),
        }
    )
    @Operation(
        operationId = "bulkImportEntities",
        summary = "Import many entities in one call",
        description = (
            "Imports up to 10000 entities. " +
            "An item that fails validation is reported by its index in `errors` and skipped, " +
            "and every other item still imports, so the call returns 200 with `status` set to `partial`. " +
            "Two failures sink the whole batch instead: a payload rejected by bean validation, " +
            "and a set of parent links that forms a cycle. " +
            "Both return 400 and import nothing."
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The import ran; `status` is `ok` or `partial`",
                content = @Content(schema = @Schema(implementation = BulkAuthzEntityResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The payload is empty or over the array ceiling, or the batch's parent links form a cycle",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                responseCode = "409",
                description = "An item's entityId already exists with another entityType; nothing is imported",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
            @ApiResponse(
                responseCode = "413",
                description = "More entities were submitted than the import limit allows",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public Response bulkImport(@NotNull @Valid BulkAuthzEntityRequest request) {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);

            // Commands keep the request order of the valid items only, while errors keep each
            // failed item's original index, so positions in the two lists do not line up with each
            // other.
            List<CreateOrReplaceAuthzEntityCommand> commands = new ArrayList<>();
            List<BulkAuthzEntityResponse.ItemError> errors = new ArrayList<>();
            List<AuthzEntityRequest> items = request.entities();
            // An index loop, not a for-each, because the failing item's position i is what the
            // response reports.
            for (int i = 0; i < items.size(); i++) {
                AuthzEntityRequest r = items.get(i);
                try {
                    // Only ConstraintViolationException is caught below, so any other exception
                    // from validation or from building the command leaves the loop and ends the
                    // whole call before the use case runs.
                    AuthzValidators.validate(r);
                    commands.add(
                        new CreateOrReplaceAuthzEntityCommand(
                            caller.environmentId(),
                            r.entityId(),
                            r.kind(),
                            r.entityType(),
                            r.attributes(),
                            r.parents(),
                            r.source(),
                            r.targets(),
                            r.active()
                        )
                    );
                } catch (ConstraintViolationException e) {
                    // For items [a, b, c] where b fails validation, commands ends up as [a, c] and
                    // errors as one ItemError with index 1 and the joined violation text.
                    errors.add(new BulkAuthzEntityResponse.ItemError(i, itemErrorMessage(e)));
                }
            }

            // A single use case call handles all valid commands, so a batch-wide failure raised
            // there, such as the documented cycle or entityType conflict, affects every valid item
            // together.
            List<AuthzUpsertResult> results = bulkImportUseCase.execute(
                new BulkImportAuthzEntitiesUseCase.Input(caller, commands)
            ).results();
            // Always builds 200 here; the mapper receives the results and the per-item errors
            // together, and the documented status field of ok or partial comes from that mapping.
            return Response.ok(AuthzEntityDtoMapper.toDto(results, errors)).build();
        });
    }

    /**
     * Passes the raw content, format, default kind, mapped overrides, dry-run flag and planHash to
     * the import use case and returns the plan, plus the write result when one ran, as a single
     * DTO.
     */
    @POST
    @Path("/_import")
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES,
                acls = { RolePermissionAction.CREATE, RolePermissionAction.UPDATE }
            ),
        }
    )
    @Operation(
        operationId = "importEntities",
        summary = "Preview or run an entity file import",
        description = (
            "Accepts the raw format (`{uid, attrs, parents}` per entity) and the entities API format " +
            "(`{entityId, kind, entityType, attributes, parents}` per entity). " +
            "With `dryRun=true` (the default) nothing is written and the plan is returned: one row per entity with its " +
            "status and relations, the empty entities that references need, and any error that blocks the import. " +
            "With `dryRun=false` the plan is computed again and written only when it has no blocking error and its hash " +
            "equals `planHash`; otherwise the new plan is returned with outcome `BLOCKED` or `PLAN_CHANGED`. " +
            "Every imported entity is written with source `local`; an entity owned by another source is skipped, and so " +
            "are actions. Rows the write would not change are left alone."
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The plan, and the write result when the import ran",
                content = @Content(schema = @Schema(implementation = ImportAuthzEntitiesResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The body or its `content` is missing, `dryRun` is neither `true` nor `false`, " + "or the body is malformed JSON or holds an unknown `format`, `defaultKind` or `kind`",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
        }
    )
    public Response importEntities(
        @QueryParam("dryRun") @DefaultValue("true") @Pattern(
            regexp = "(?i)true|false"
        ) @Parameter(schema = @Schema(type = "boolean")) String dryRun,
        @NotNull @Valid ImportAuthzEntitiesRequest request
    ) {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // Overrides are converted from request DTOs to the use case's model by
            // EntityImportDtoMapper before the Input is built, so the use case never sees REST
            // types.
            ImportAuthzEntitiesUseCase.Output output = importUseCase.execute(
                new ImportAuthzEntitiesUseCase.Input(
                    caller,
                    request.content(),
                    request.format(),
                    request.defaultKind(),
                    EntityImportDtoMapper.toOverrides(request.overrides()),
                    Boolean.parseBoolean(dryRun),
                    request.planHash()
                )
            );
            return Response.ok(EntityImportDtoMapper.toDto(output)).build();
        });
    }

    /**
     * Returns the DTO itself rather than a Response, so a successful call gets the JAX-RS default
     * status of 200; per-entity failures come back inside the body, not as an error status.
     */
    @POST
    @Path("/_bulk-delete")
    @Permissions(
        {
            @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = { RolePermissionAction.DELETE }),
        }
    )
    @Operation(
        operationId = "bulkDeleteEntities",
        summary = "Delete a selection of entities",
        description = (
            "Deletes each entity with the same cascade as a single delete. " +
            "A member goes before a selected group it belongs to. " +
            "An entity that cannot go is listed in failures and does not stop the others."
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "What was deleted and what was not",
                content = @Content(schema = @Schema(implementation = BulkDeleteAuthzEntitiesResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The selection is empty or larger than the limit",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public BulkDeleteAuthzEntitiesResponse bulkDelete(@NotNull @Valid BulkDeleteAuthzEntitiesRequest request) {
        // The caller and the selected ids go straight to the use case, and the delete order and
        // the failure collection are the use case's job; this method only maps the outcome.
        return AuthzCalls.execute(() ->
            AuthzEntityDtoMapper.toDto(
                bulkDeleteUseCase.execute(new BulkDeleteAuthzEntitiesUseCase.Input(
                    AuthzCallerResolver.resolve(securityContext), request.entityIds())))
        );
    }

    /**
     * Sets every selected entity's active flag to the single requested value and reports which ids
     * changed and which do not exist.
     */
    @POST
    @Path("/_bulk-active")
    @Permissions(
        {
            @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = { RolePermissionAction.UPDATE }),
        }
    )
    @Operation(
        operationId = "bulkSetEntitiesActive",
        summary = "Activate or deactivate a selection of entities",
        description = (
            "Sets the active flag on each entity. " +
            "An inactive entity is withdrawn from the gateways; an active one is published again. " +
            "An entity already in the requested state is left alone."
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "What changed and what does not exist",
                content = @Content(schema = @Schema(implementation = BulkSetAuthzEntitiesActiveResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The selection is empty or larger than the limit, or active is missing",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public BulkSetAuthzEntitiesActiveResponse bulkSetActive(@NotNull @Valid BulkSetAuthzEntitiesActiveRequest request) {
        return AuthzCalls.execute(() -> {
            BulkSetAuthzEntitiesActiveUseCase.Output output = bulkSetActiveUseCase.execute(
                new BulkSetAuthzEntitiesActiveUseCase.Input(
                    AuthzCallerResolver.resolve(securityContext), request.entityIds(), request.active()));
            // Copies the use case's two id lists into the response without a mapper, so a new
            // output field stays invisible until it is added here.
            return new BulkSetAuthzEntitiesActiveResponse(output.updatedEntityIds(), output.notFoundEntityIds());
        });
    }

    /**
     * Reports the most entities one import may write in the current environment, read from
     * GraviteeContext, so clients can size a file before posting it to /_import.
     */
    @GET
    @Path("/_import/_limits")
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES,
                acls = { RolePermissionAction.READ, RolePermissionAction.CREATE, RolePermissionAction.UPDATE }
            ),
        }
    )
    @Operation(operationId = "getEntityImportLimits", summary = "Get the installation's limit on an entity import")
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The highest number of entities one import may write",
                content = @Content(schema = @Schema(implementation = EntityImportLimitsResponse.class))
            ),
        }
    )
    public EntityImportLimitsResponse importLimits() {
        return AuthzCalls.execute(() -> {
            String env = GraviteeContext.getCurrentEnvironment();
            // Only maxEntities from the use case output reaches the response.
            return new EntityImportLimitsResponse(importLimitsUseCase.execute(new GetEntityImportLimitsUseCase.Input(env)).maxEntities());
        });
    }

    /**
     * Joins every violation as leaf name, a colon and the message, separated by commas; with
     * violations on entityId and kind the text reads like "entityId: <message>, kind: <message>",
     * in the iteration order of the violation set.
     */
    private static String itemErrorMessage(ConstraintViolationException e) {
        return e
            .getConstraintViolations()
            .stream()
            .map(v -> leafName(v.getPropertyPath()) + ": " + v.getMessage())
            .collect(Collectors.joining(", "));
    }

    /**
     * Walks every node of the path and keeps the last name, so a nested path with nodes outer and
     * inner yields inner, and a single-node path entityId yields entityId; an empty path, or a
     * last node without a name, yields null.
     */
    private static String leafName(jakarta.validation.Path path) {
        String name = null;
        for (jakarta.validation.Path.Node node : path) {
            name = node.getName();
        }
        return name;
    }

    /* Tolerates null so omitted filters fall through. */
    private static Boolean parseBoolean(String value) {
        // Blank counts as omitted as well as null, so ?active= gives null and no filter; otherwise
        // TRUE becomes true and any other text false, and the @Pattern on active and action admits
        // only true, false or empty.
        return value != null && !value.isBlank() ? Boolean.valueOf(value.toLowerCase(Locale.ROOT)) : null;
    }

    /*
     * Filters combine with AND, source must be a single value, entityId max 1000.
     */

    @GET
    @Permissions(
        {
            @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = { RolePermissionAction.READ }),
        }
    )
    @Operation(
        operationId = "listEntities",
        summary = "List entities",
        description = (
            "Filters combine with AND. " +
            "`entityId` may repeat up to 1000 times. " +
            "`q` matches a case-insensitive fragment of the entityId."
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "A page of entities",
                content = @Content(schema = @Schema(ref = "#/components/schemas/PagedResponseDtoAuthzEntityResponse"))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "A filter, `page` or `perPage` is out of range",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
        }
    )
    public PagedResponseDto<AuthzEntityResponse> list(
        @QueryParam("kind") AuthzEntityKind kind,
        @QueryParam("source") String source,
        @QueryParam("entityIdPrefix") String entityIdPrefix,
        @QueryParam("excludeEntityIdPrefix") String excludeEntityIdPrefix,
        @QueryParam("entityId") @Size(max = MAX_ENTITY_IDS) List<String> entityIds,
        @QueryParam("active") @Pattern(regexp = "(?i)^(true|false)?$") @Parameter(
            schema = @Schema(type = "boolean")
        ) String active,
        @QueryParam("q") @Parameter(description = "Case-insensitive fragment of the entityId") String q,
        @QueryParam("action") @Pattern(regexp = "(?i)^(true|false)?$") @Parameter(
            description = "true returns only actions (entityType Action or <namespace>::Action); " +
            "false returns every entity except actions; omitted returns both",
            schema = @Schema(type = "boolean")
        ) String action,
        @QueryParam("page") Integer page,
        @QueryParam("perPage") Integer perPage
    ) {
        // Builds a Pageable and an AuthzEntityFilter from the query parameters, calls the paging
        // use case for the current environment and maps its page to a PagedResponseDto.
        return AuthzCalls.execute(() -> {
            // With neither value set the use case gets Pageable.firstPage(); once either is set,
            // the other is defaulted, so perPage=50 alone becomes Pageable.of(1, 50) and page=3
            // alone becomes Pageable.of(3, DEFAULT_PER_PAGE).
            Pageable pageable = (page == null && perPage == null)
                ? Pageable.firstPage()
                : Pageable.of(page == null ? 1 : page, perPage == null ? Pageable.DEFAULT_PER_PAGE : perPage);
            // An empty entityId list is turned into null so that it means no id filter rather than
            // a filter that matches nothing.
            Collection<String> ids = (entityIds == null || entityIds.isEmpty()) ? null : entityIds;
            // The fragment is trimmed and a blank one dropped, so q= with only spaces applies no
            // filter, and "  abc " searches for abc.
            String fragment = (q == null || q.isBlank()) ? null : q.trim();
            // The active and action flags are tri-state: null skips the filter, while true or
            // false restrict results; kind, source and both prefixes are passed as given.
            AuthzEntityFilter filter = new AuthzEntityFilter(kind, source, entityIdPrefix, excludeEntityIdPrefix, ids, parseBoolean(active), fragment, parseBoolean(action));
            String env = GraviteeContext.getCurrentEnvironment();
            return AuthzEntityDtoMapper.toDto(findPageUseCase.execute(new FindPageAuthzEntitiesUseCase.Input(env, filter, pageable)).page());
        });
    }

    /**
     * Looks up one entity in the current environment and maps it, throwing
     * AuthzEntityNotFoundException with the environment and id when the use case returns an empty
     * Optional.
     */
    @GET
    @Path("/{entityId}")
    @Permissions(
        {
            @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = { RolePermissionAction.READ }),
        }
    )
    @Operation(operationId = "getEntity", summary = "Get one entity")
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The entity",
                content = @Content(schema = @Schema(implementation = AuthzEntityResponse.class))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No entity has that entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public AuthzEntityResponse findByEntityId(@PathParam("entityId") String entityId) {
        return AuthzCalls.execute(() -> {
            String env = GraviteeContext.getCurrentEnvironment();
            // The entityId comes straight from the path with no validation here, so any format
            // check is left to the use case.
            return getUseCase
                .execute(new GetAuthzEntityUseCase.Input(env, entityId))
                .entity()
                .map(AuthzEntityDtoMapper::toDto)
                .orElseThrow(() -> new AuthzEntityNotFoundException(env, entityId));
        });
    }

    /**
     * Replaces only attributes, parents, targets and the active flag; the entityId comes from the
     * path, and the request has no kind, entityType or source to change.
     */
    @PUT
    @Path("/{entityId}")
    @Permissions(
        {
            @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = { RolePermissionAction.UPDATE }),
        }
    )
    @Operation(
        operationId = "updateEntity",
        summary = "Update an entity",
        description = "Replaces the attributes, parents, targets and active flag. The entityId and entityType are frozen at creation."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The updated entity",
                content = @Content(schema = @Schema(implementation = AuthzEntityResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The request body is not valid",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No entity has that entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public AuthzEntityResponse update(@PathParam("entityId") String entityId, @NotNull @Valid UpdateAuthzEntityRequest request) {
        return AuthzCalls.execute(() -> {
            AuthzCallerContext caller = AuthzCallerResolver.resolve(securityContext);
            // The use case receives the caller and the path id separately from the command, so the
            // command holds only the replaceable fields.
            AuthzEntity updated = updateUseCase
                .execute(
                    new UpdateAuthzEntityUseCase.Input(
                        caller,
                        entityId,
                        new UpdateAuthzEntityCommand(
                            request.attributes(),
                            request.parents(),
                            request.targets(),
                            request.active()
                        )
                    )
                )
                .entity();
            return AuthzEntityDtoMapper.toDto(updated);
        });
    }

    /**
     * Deletes one entity for the resolved caller and returns the cascade result, listing what was
     * deleted with it and what was only detached, mapped to AuthzCascadeResponse.
     */
    @DELETE
    @Path("/{entityId}")
    @Permissions(
        {
            @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_ENTITIES, acls = { RolePermissionAction.DELETE }),
        }
    )
    @Operation(
        operationId = "deleteEntity",
        summary = "Delete an entity and detach what referenced it",
        description = (
            "Deletes the entity and cascades. " +
            "The response lists the entities deleted with it and the ones that were only detached from it."
        )
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "What the cascade deleted and detached",
                content = @Content(schema = @Schema(implementation = AuthzCascadeResponse.class))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No entity has that entityId",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
            @ApiResponse(
                responseCode = "413",
                description = "The cascade would affect more entities and policies than the limit allows",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public AuthzCascadeResponse delete(@PathParam("entityId") String entityId) {
        // The whole call is one expression: the caller is resolved, the use case runs, and its
        // result is mapped, all inside AuthzCalls.execute so that a failure at any step comes out
        // the same way.
        return AuthzCalls.execute(() ->
            AuthzEntityDtoMapper.toDto(
                deleteUseCase
                    .execute(new DeleteAuthzEntityUseCase.Input(AuthzCallerResolver.resolve(securityContext), entityId))
                    .result()
            )
        );
    }
}
