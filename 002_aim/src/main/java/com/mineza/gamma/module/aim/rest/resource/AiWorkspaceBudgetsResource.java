/*
 * Exposes create, list, update and delete of an AI workspace's budgets over JSON. Each endpoint
 * checks the AI_WORKSPACE_PLAN permission with the matching action before it runs. Every handler
 * packs three things into a use case Input: the execution context from GraviteeContext, the caller
 * built by RequestUser.of from the injected security context, and the apiProductId path value. It
 * then maps the use case output to BudgetResponse DTOs. No @Path here declares the apiProductId
 * template, so it is bound from the path of the resource that routes requests to this class.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.CreateBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.DeleteBudgetUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.ListBudgetsUseCase;
import com.mineza.gamma.module.aim.core.ai_workspace.use_case.UpdateBudgetUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AiWorkspacePage;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.BudgetResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.CreateBudgetRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.UpdateBudgetRequest;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

/**
 * AI Workspace budget catalog sub-resource.
 */
public class AiWorkspaceBudgetsResource {

    @Inject
    private CreateBudgetUseCase createBudgetUseCase;

    @Inject
    private ListBudgetsUseCase listBudgetsUseCase;

    @Inject
    private UpdateBudgetUseCase updateBudgetUseCase;

    @Inject
    private DeleteBudgetUseCase deleteBudgetUseCase;

    /**
     * Injected by JAX-RS for each request; every handler turns it into the acting user with
     * RequestUser.of.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Used only by createBudget, to build the Location header of the new budget.
     */
    @Context
    private UriInfo uriInfo;

    @POST
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_PLAN, acls = RolePermissionAction.CREATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createBudget(
        @PathParam("apiProductId") String apiProductId,
        @Valid @NotNull CreateBudgetRequest request
    ) {
        // The request fields go to the use case unchanged. @NotNull rejects a missing body and
        // @Valid applies the request record's own constraints before this line runs.
        final var output = createBudgetUseCase.execute(
            new CreateBudgetUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                request.name(),
                request.costBudget(),
                request.period(),
                request.requestRate()
            )
        );
        // Answers 201 Created with the created budget as the body and a Location built from the
        // request's URI info and the new budget's id.
        return Response.created(ResourceLocations.child(uriInfo, output.budget().id()))
            .entity(BudgetResponse.from(output.budget()))
            .build();
    }

    /**
     * Bean Validation bounds page and perPage before the body runs: page must be at least 1, and
     * perPage must be from 1 to 100. When they are absent they default to 1 and 10.
     */
    @GET
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_PLAN, acls = RolePermissionAction.READ) })
    @Produces(MediaType.APPLICATION_JSON)
    public AiWorkspacePage<BudgetResponse> listBudgets(
        @PathParam("apiProductId") String apiProductId,
        @QueryParam("page") @DefaultValue("1") @Min(value = 1, message = "Pagination page param must be >= 1") int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(
            value = 1,
            message = "Pagination perPage param must be >= 1"
        ) @Max(value = 100) int perPage
    ) {
        // The use case takes a zero-based page index.
        final var output = listBudgetsUseCase.execute(
            new ListBudgetsUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                page - 1,
                perPage
            )
        );
        // The response echoes the caller's one-based page, not the zero-based index sent to the
        // use case. For page=3 and perPage=10, the use case gets index 2, and the body reports
        // page 3 with the total from getTotalElements.
        return AiWorkspacePage.of(
            output.budgets().getContent().stream().map(BudgetResponse::from).toList(),
            page,
            perPage,
            output.budgets().getTotalElements()
        );
    }

    @PUT
    @Path("{budgetId}")
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_PLAN, acls = RolePermissionAction.UPDATE) })
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BudgetResponse updateBudget(
        @PathParam("apiProductId") String apiProductId,
        @PathParam("budgetId") String budgetId,
        @Valid @NotNull UpdateBudgetRequest request
    ) {
        // Adds the budgetId path value to the same four request fields that create sends, and
        // returns the budget from the output with status 200.
        final var output = updateBudgetUseCase.execute(
            new UpdateBudgetUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                budgetId,
                request.name(),
                request.costBudget(),
                request.period(),
                request.requestRate()
            )
        );
        return BudgetResponse.from(output.budget());
    }

    /**
     * Needs the DELETE action on AI_WORKSPACE_PLAN. The use case result is not read, and the
     * client gets 204 No Content with an empty body.
     */
    @DELETE
    @Path("{budgetId}")
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_PLAN, acls = RolePermissionAction.DELETE) })
    public Response deleteBudget(@PathParam("apiProductId") String apiProductId, @PathParam("budgetId") String budgetId) {
        deleteBudgetUseCase.execute(
            new DeleteBudgetUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                budgetId
            )
        );
        return Response.noContent().build();
    }
}
