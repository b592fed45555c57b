/*
 * Serves a paginated, filterable audit trail for the AI workspace of an API product, and the list
 * of event types that trail can be filtered by. listAudits turns the raw query parameters into a
 * SearchWorkspaceAuditUseCase.Input, parsing events with parseEvents and wrapping the optional
 * time bounds, then pages the mapped entries. listAuditEvents asks the same use case for the
 * filterable event names.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.SearchWorkspaceAuditUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.AiWorkspacePage;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceAuditEventsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.WorkspaceAuditResponse;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class AiWorkspaceAuditsResource {

    @Inject
    private SearchWorkspaceAuditUseCase searchWorkspaceAuditUseCase;

    /**
     * page defaults to 1 and must be at least 1; perPage defaults to 10 and must lie between 1 and
     * 100. from and to are boxed Longs, so an absent bound stays null instead of becoming 0.
     */
    @GET
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = { RolePermissionAction.READ }) })
    @Produces(MediaType.APPLICATION_JSON)
    public AiWorkspacePage<WorkspaceAuditResponse> listAudits(
        @PathParam("apiProductId") String apiProductId,
        @QueryParam("page") @DefaultValue("1") @Min(value = 1) int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(value = 1) @Max(value = 100) int perPage,
        @QueryParam("events") String events,
        @QueryParam("from") Long from,
        @QueryParam("to") Long to
    ) {
        // Absent bounds become Optional.empty. For example, ?from=1000 alone gives
        // Optional.of(1000L) for from and Optional.empty() for to, and events=a,b arrives as the
        // set {a, b}.
        SearchWorkspaceAuditUseCase.Output output = searchWorkspaceAuditUseCase.execute(
            new SearchWorkspaceAuditUseCase.Input(
                GraviteeContext.getExecutionContext(),
                apiProductId,
                parseEvents(events),
                Optional.ofNullable(from),
                Optional.ofNullable(to),
                page,
                perPage
            )
        );

        // The page envelope echoes the requested page and perPage, while the total comes from the
        // use case output.
        return AiWorkspacePage.of(
            output.page().entries().stream().map(WorkspaceAuditResponse::from).toList(),
            page,
            perPage,
            output.page().total()
        );
    }

    /** Returns the audit event types users can filter by. */
    @GET
    @Path("events")
    @Permissions({ @Permission(value = RolePermission.AI_WORKSPACE_DEFINITION, acls = { RolePermissionAction.READ }) })
    @Produces(MediaType.APPLICATION_JSON)
    public WorkspaceAuditEventsResponse listAuditEvents(@PathParam("apiProductId") String apiProductId) {
        // The path's apiProductId and the execution context are handed to the use case, and the
        // returned event names are wrapped in the response object.
        return new WorkspaceAuditEventsResponse(
            searchWorkspaceAuditUseCase.listEvents(apiProductId, GraviteeContext.getExecutionContext())
        );
    }

    /** Splits the comma-separated {@code events} query param into a de-duplicated set of trimmed, non-empty tokens. */
    private static Set<String> parseEvents(@Nullable String events) {
        // Null, empty or whitespace-only input gives an empty set. Both return paths produce
        // unmodifiable sets.
        if (events == null || events.isBlank()) {
            return Set.of();
        }
        // For example, " A, B,,A " splits into " A", " B", "" and "A ", which yields {"A", "B"}.
        // Tokens are compared case-sensitively, so "a" and "A" stay distinct, and no iteration
        // order is guaranteed.
        return Arrays.stream(events.split(","))
            .map(String::trim)
            .filter(token -> !token.isEmpty())
            .collect(Collectors.toUnmodifiableSet());
    }
}
