/*
 * JAX-RS resource over three schema use cases. GET returns the environment's stored schema, PUT
 * saves new text for the calling user, and POST _validate checks text through the validate use
 * case rather than the save path. Every handler builds a use-case input, runs it inside
 * AuthzCalls.execute and maps the output to a response record. Reading and validating need READ on
 * the environment schema permission, and saving needs UPDATE.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.core.schema.use_case.GetSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.SaveSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.ValidateSchemaUseCase;
import com.mineza.gamma.authorization.rest.dto.AuthzSchemaResponse;
import com.mineza.gamma.authorization.rest.dto.SchemaValidationResponse;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.resource.mapper.schema.AuthzSchemaDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

/** The environment's single schema of the older API: read, replace and validate its text. */
@Produces(MediaType.APPLICATION_JSON)
public class AuthzSchemaResource {

    /**
     * One use case per operation; the handlers only build inputs and map outputs.
     */
    private final GetSchemaUseCase getSchemaUseCase;
    private final SaveSchemaUseCase saveSchemaUseCase;
    private final ValidateSchemaUseCase validateSchemaUseCase;

    /**
     * Injected by JAX-RS for each request; only save reads the caller from it.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    public AuthzSchemaResource(GetSchemaUseCase getSchemaUseCase, SaveSchemaUseCase saveSchemaUseCase, ValidateSchemaUseCase validateSchemaUseCase) {
        this.getSchemaUseCase = getSchemaUseCase;
        this.saveSchemaUseCase = saveSchemaUseCase;
        this.validateSchemaUseCase = validateSchemaUseCase;
    }

    /**
     * Body shared by save and validate: the schema text, which must be present.
     */
    public record SchemaRequest(@NotNull String schema) {}

    @GET
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.READ))
    public AuthzSchemaResponse get() {
        // The environment comes from GraviteeContext. When no schema is stored, the answer is
        // AuthzSchemaDtoMapper.empty() instead of an error status.
        return AuthzCalls.execute(() -> getSchemaUseCase.execute(new GetSchemaUseCase.Input(GraviteeContext.getCurrentEnvironment()))
            .schema().map(AuthzSchemaDtoMapper::toDto).orElseGet(AuthzSchemaDtoMapper::empty));
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.UPDATE))
    public AuthzSchemaResponse save(@NotNull SchemaRequest request) {
        // The response is built from the schema the use case returns, not echoed from the request.
        return AuthzCalls.execute(() -> AuthzSchemaDtoMapper.toDto(
            saveSchemaUseCase.execute(new SaveSchemaUseCase.Input(AuthzCallerResolver.resolve(securityContext), request.schema())).schema()));
    }

    @POST
    @Path("/_validate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCHEMA, acls = RolePermissionAction.READ))
    public SchemaValidationResponse validate(@NotNull SchemaRequest request) {
        return AuthzCalls.execute(() -> {
            // Invalid text is still a normal response, carrying valid false and its error list.
            ValidateSchemaUseCase.Output output = validateSchemaUseCase.execute(new ValidateSchemaUseCase.Input(request.schema()));
            return new SchemaValidationResponse(output.valid(), output.errors());
        });
    }
}
