/*
 * Serves the environment's authorization schema documents over JAX-RS under /schemas. It lists,
 * creates, updates and deletes them, returns one document in parsed form, and lists where
 * documents are composed together. Each handler reads the current environment from
 * GraviteeContext, resolves the caller from the request's security context, or does both. It then
 * builds the Input of exactly one use case and turns its Output into response DTOs through
 * AuthzSchemaDtoMapper. Every handler body is a lambda handed to AuthzCalls.execute, so its result
 * or any exception it throws passes through that call. Access is declared per method with
 * @Permissions on ENVIRONMENT_AUTHZ_SCHEMA, using the action that matches the operation.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.core.schema.model.CreateAuthzSchemaCommand;
import com.mineza.gamma.authorization.core.schema.model.UpdateAuthzSchemaCommand;
import com.mineza.gamma.authorization.core.schema.use_case.CreateSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.DeleteSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.ListSchemasUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.ParsedSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.SchemaMeetingsUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.UpdateSchemaUseCase;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaCreateRequest;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaDetailResponse;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaMeetingResponse;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaUpdateRequest;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.mapper.schema.AuthzSchemaDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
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
import java.util.Objects;

/**
 * The schema documents of an Environment.
 */
@Path("/schemas")
@Tag(name = "Schema")
@Produces(MediaType.APPLICATION_JSON)
public class AuthzSchemasResource {

    /**
     * Each use case backs exactly one handler, and no handler calls more than one of them.
     */
    private final ListSchemasUseCase listSchemasUseCase;
    private final CreateSchemaUseCase createSchemaUseCase;
    private final UpdateSchemaUseCase updateSchemaUseCase;
    private final DeleteSchemaUseCase deleteSchemaUseCase;
    private final SchemaMeetingsUseCase schemaMeetingsUseCase;
    private final ParsedSchemaUseCase parsedSchemaUseCase;

    @Context
    private SecurityContext securityContext;

    /**
     * Every dependency is checked with Objects.requireNonNull, so a missing use case fails with
     * NullPointerException when the resource is built instead of on the first request that needs
     * it.
     */
    @Inject
    public AuthzSchemasResource(
            ListSchemasUseCase listSchemasUseCase,
            CreateSchemaUseCase createSchemaUseCase,
            UpdateSchemaUseCase updateSchemaUseCase,
            DeleteSchemaUseCase deleteSchemaUseCase,
            SchemaMeetingsUseCase schemaMeetingsUseCase,
            ParsedSchemaUseCase parsedSchemaUseCase
    ) {
        this.listSchemasUseCase = Objects.requireNonNull(listSchemasUseCase);
        this.createSchemaUseCase = Objects.requireNonNull(createSchemaUseCase);
        this.updateSchemaUseCase = Objects.requireNonNull(updateSchemaUseCase);
        this.deleteSchemaUseCase = Objects.requireNonNull(deleteSchemaUseCase);
        this.schemaMeetingsUseCase = Objects.requireNonNull(schemaMeetingsUseCase);
        this.parsedSchemaUseCase = Objects.requireNonNull(parsedSchemaUseCase);
    }

    /**
     * Lists the current environment's documents. Each listed entry supplies its schema and parse
     * results, while the mapper gets an empty warnings list, so listed details carry no warnings,
     * unlike the ones create and update return.
     */
    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.READ))
    @Operation(
            operationId = "listSchemaDocuments",
            summary = "List the schema documents"
    )
    @ApiResponses(
            @ApiResponse(
                    responseCode = "200",
                    description = "The schema documents of the environment",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuthzSchemaDetailResponse.class)))
            )
    )
    public List<AuthzSchemaDetailResponse> list() {
        // The stream mapping runs inside the lambda, so a failure while converting an entry also
        // goes through AuthzCalls.execute; Stream.toList yields an unmodifiable list.
        return AuthzCalls.execute(() -> listSchemasUseCase
                .execute(new ListSchemasUseCase.Input(GraviteeContext.getCurrentEnvironment()))
                .schemas().stream()
                .map(listed -> AuthzSchemaDtoMapper.toDetail(listed.schema(), List.of(), listed.parses()))
                .toList());
    }

    /**
     * Returns a Response instead of the DTO so the status can be 201 Created; the body has the
     * same detail shape that update returns.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.CREATE))
    @Operation(
            operationId = "createSchemaDocument",
            summary = "Create a schema document",
            description = "A PDP gateway holds one schema document. The response carries the non-blocking warnings, such as an ambiguous bare name."
    )
    @ApiResponses({
            // These entries only describe statuses for the OpenAPI output; they do not change what
            // the method returns.
            @ApiResponse(
                    responseCode = "201",
                    description = "The document was created",
                    content = @Content(schema = @Schema(implementation = AuthzSchemaDetailResponse.class))
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The document is not valid, or its target names no PDP gateway",
                    content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "The PDP gateway already holds another document, or the document is declared differently from one it is composed with",
                    content = @Content(schema = @Schema(implementation = ErrorBody.class))
            )
    })
    public Response create(@NotNull @Valid AuthzSchemaCreateRequest request) {
        return AuthzCalls.execute(() -> {
            // The environment comes from GraviteeContext, not the payload; the request body
            // contributes only name, schema and targets to the command.
            String env = GraviteeContext.getCurrentEnvironment();
            // The caller is resolved from the security context on each call and passed beside the
            // command, not inside it.
            CreateSchemaUseCase.Output output = createSchemaUseCase.execute(new CreateSchemaUseCase.Input(
                    AuthzCallerResolver.resolve(securityContext),
                    new CreateAuthzSchemaCommand(request.name(), request.schema(), env, request.targets())
            ));
            // Warnings from the Output, such as the ambiguous bare name the operation description
            // mentions, are returned in the created detail instead of rejecting the request.
            return Response.status(Response.Status.CREATED)
                    .entity(AuthzSchemaDtoMapper.toDetail(output.schema(), output.warnings(), output.parses()))
                    .build();
        });
    }

    /**
     * Same flow as create, with the path id as the first command field. The DTO is returned
     * directly, so success uses the default 200 status rather than an explicit one.
     */
    @PUT
    @Path("/{schemaId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.UPDATE))
    @Operation(
            operationId = "updateSchemaDocument",
            summary = "Update a schema document"
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "The document was updated",
                    content = @Content(schema = @Schema(implementation = AuthzSchemaDetailResponse.class))
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The document is not valid, or its target names no PDP gateway",
                    content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "No schema document has that id",
                    content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "The PDP gateway already holds another document, or the document is declared differently from one it is composed with",
                    content = @Content(schema = @Schema(implementation = ErrorBody.class))
            )
    })
    public AuthzSchemaDetailResponse update(
            @PathParam("schemaId") String schemaId,
            @NotNull @Valid AuthzSchemaUpdateRequest request
    ) {
        return AuthzCalls.execute(() -> {
            String env = GraviteeContext.getCurrentEnvironment();
            // The path id goes into the command unchecked; handling an unknown id is left to the
            // use case.
            UpdateSchemaUseCase.Output output = updateSchemaUseCase.execute(new UpdateSchemaUseCase.Input(
                    AuthzCallerResolver.resolve(securityContext),
                    new UpdateAuthzSchemaCommand(schemaId, request.name(), request.schema(), env, request.targets())
            ));
            // The Output's warnings pass through just as in create, so an update can succeed with
            // warnings attached.
            return AuthzSchemaDtoMapper.toDetail(output.schema(), output.warnings(), output.parses());
        });
    }

    /**
     * Responds 200 with the Output's json as the entity. The OpenAPI schema is a bare object
     * because the shape is whatever the use case builds for the policy editor.
     */
    @GET
    @Path("/{schemaId}/parsed")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.READ))
    @Operation(
            operationId = "getParsedSchemaDocument",
            summary = "Get a schema document parsed",
            description = "The document after parsing, in the shape the policy editor reads."
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "The parsed document",
                    content = @Content(schema = @Schema(type = "object"))
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "No schema document has that id",
                    content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
            @ApiResponse(
                    responseCode = "409",
                    description = "The stored document does not parse with the current engine",
                    content = @Content(schema = @Schema(implementation = ErrorBody.class))
            )
    })
    public Response parsed(@PathParam("schemaId") String schemaId) {
        // Response.ok wraps the json as it is, so the JSON provider serialises it under the
        // class-level @Produces media type.
        return AuthzCalls.execute(() -> Response.ok(parsedSchemaUseCase
                .execute(new ParsedSchemaUseCase.Input(GraviteeContext.getCurrentEnvironment(), schemaId, true))
                .json()).build());
    }

    /**
     * Not-found is reported through the Output's deleted flag rather than an exception thrown
     * here: false gives a 404 with no body, true gives 204 No Content.
     */
    @DELETE
    @Path("/{schemaId}")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.DELETE))
    @Operation(
            operationId = "deleteSchemaDocument",
            summary = "Delete a schema document"
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "204",
                    description = "The document was deleted"
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "No schema document has that id",
                    content = @Content(schema = @Schema(implementation = ErrorBody.class))
            )
    })
    public Response delete(@PathParam("schemaId") String schemaId) {
        return AuthzCalls.execute(() -> {
            boolean deleted = deleteSchemaUseCase
                    .execute(new DeleteSchemaUseCase.Input(AuthzCallerResolver.resolve(securityContext), schemaId))
                    .deleted();
            // This is the one place in the class where a status is chosen from returned data; the
            // other handlers' success statuses are fixed.
            return deleted ? Response.noContent().build() : Response.status(Response.Status.NOT_FOUND).build();
        });
    }

    /**
     * Both query parameters are optional, and JAX-RS passes null for an absent one. Both go to the
     * Input unchanged, leaving their combination to the use case.
     */
    @GET
    @Path("/meetings")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.READ))
    @Operation(
            operationId = "listSchemaMeetings",
            summary = "List where schema documents are composed together",
            description = "Each pair of documents composed together in one PDP, and what composing them gives. "
                    + "With target, the same for one document placed there, saved or not."
    )
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "The meetings",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuthzSchemaMeetingResponse.class)))
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "The target names no PDP gateway",
                    content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "No schema document has that id",
                    content = @Content(schema = @Schema(implementation = ErrorBody.class))
            )
    })
    public List<AuthzSchemaMeetingResponse> meetings(
            @QueryParam("documentId") String documentId,
            @QueryParam("target") String target
    ) {
        return AuthzCalls.execute(() -> {
            // The environment is read once and used both for the query and for mapping each
            // meeting, so both steps see the same value.
            String env = GraviteeContext.getCurrentEnvironment();
            // Each meeting is mapped with the environment, whereas the schema details are built
            // from the schema, warnings and parses alone.
            return schemaMeetingsUseCase
                    .execute(new SchemaMeetingsUseCase.Input(env, documentId, target))
                    .meetings().stream()
                    .map(meeting -> AuthzSchemaDtoMapper.toMeeting(env, meeting))
                    .toList();
        });
    }
}
