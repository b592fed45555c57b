/*
 * Runs a batch of authorization checks against the current environment's stored policies through
 * POST /evaluate, without deploying anything. Each request cell becomes an AuthzEvalQuery in the
 * order received. The batch goes to the use case together with the environment from
 * GraviteeContext and the includeDrafts flag. The returned decisions are wrapped into the response
 * by AuthzEvaluateResponse.from, all inside AuthzCalls.execute.
 */
package com.mineza.gamma.authorization.rest.resource;

import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalQuery;
import com.mineza.gamma.authorization.core.evaluation.use_case.EvaluateAuthzUseCase;
import com.mineza.gamma.authorization.rest.dto.AuthzEvaluateCell;
import com.mineza.gamma.authorization.rest.dto.AuthzEvaluateRequest;
import com.mineza.gamma.authorization.rest.dto.AuthzEvaluateResponse;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Objects;

/**
 * Wires authorization evaluation to its use case. Each request is evaluated against the current environment's stored
 * policies.
 */
@Path("/evaluate")
@Tag(name = "Evaluate")
@Produces(MediaType.APPLICATION_JSON)
public class AuthzEvaluateResource {

    /**
     * This is the only collaborator, and the constructor rejects null so wiring errors surface at
     * construction.
     */
    private final EvaluateAuthzUseCase evaluateUseCase;

    @Inject
    public AuthzEvaluateResource(final EvaluateAuthzUseCase evaluateUseCase) {
        this.evaluateUseCase = Objects.requireNonNull(evaluateUseCase, "evaluateUseCase must not be null");
    }

    /**
     * This guard uses ENVIRONMENT_AUTHZ_POLICIES READ, not the ENVIRONMENT_AUTHORIZATION
     * permission the PDP resources use. No SecurityContext is read either: the environment comes
     * from GraviteeContext and no caller identity reaches the use case.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Permissions(
        {
            @Permission(
                value = RolePermission.ENVIRONMENT_AUTHZ_POLICIES,
                acls = { RolePermissionAction.READ }
            ),
        }
    )
    @Operation(
        operationId = "evaluateAuthz",
        summary = "Evaluate authorization decisions",
        description = "Evaluates each request against the environment's stored policies with the embedded engine, and returns one result per request in the order sent. Set `includeDrafts` to evaluate draft policies alongside deployed ones. Nothing is deployed."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "One decision per request",
                content = @Content(schema = @Schema(implementation = AuthzEvaluateResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "The request body is not valid",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
        }
    )
    public AuthzEvaluateResponse evaluate(@NotNull @Valid final AuthzEvaluateRequest request) {
        return AuthzCalls.execute(() -> {
            // toList keeps stream order, so query i is built from cell i of the request. For
            // example, a body with three cells yields three queries in the same positions, and an
            // empty list sends an empty query list.
            List<AuthzEvalQuery> queries = request
                .requests()
                .stream()
                .map(AuthzEvaluateResource::toQuery)
                .toList();
            EvaluateAuthzUseCase.Output output = evaluateUseCase.execute(
                new EvaluateAuthzUseCase.Input(
                    GraviteeContext.getCurrentEnvironment(),
                    request.includeDrafts(),
                    queries
                )
            );
            // The decisions are passed on as returned. Matching them to the sent cells depends on
            // the use case keeping the order of the query list it was given.
            return AuthzEvaluateResponse.from(output.decisions());
        });
    }

    /**
     * This is a field-for-field copy of one cell: principal, action, resource and context are
     * passed unchanged, with no defaults or checks added here.
     */
    private static AuthzEvalQuery toQuery(final AuthzEvaluateCell cell) {
        return new AuthzEvalQuery(cell.principal(), cell.action(), cell.resource(), cell.context());
    }
}
