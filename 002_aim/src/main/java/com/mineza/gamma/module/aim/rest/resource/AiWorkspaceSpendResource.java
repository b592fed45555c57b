/*
 * Serves the spend ranking of an AI workspace's members, both as paged JSON and as a CSV export.
 * Each endpoint first turns the optional epoch-millisecond bounds into a concrete window through
 * spendWindow. It then calls the same ranking use case with the execution context, the caller read
 * from the security context and the product id from the path. The two endpoints differ only in the
 * page they request and in how the output is rendered.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.core.ai_workspace.use_case.RankWorkspaceMembersBySpendUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace.MemberSpendPageResponse;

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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Spend view of an AI workspace. Serves both the member ranking and its CSV export.
 */
public class AiWorkspaceSpendResource {

    @Inject
    private RankWorkspaceMembersBySpendUseCase rankWorkspaceMembersBySpendUseCase;

    /**
     * Source of "now" when the caller gives no upper bound; injecting it lets the default window
     * be fixed in tests.
     */
    @Inject
    private Clock clock;

    /**
     * Injected by JAX-RS for the current request; RequestUser reads the caller from it.
     */
    @Context
    private SecurityContext securityContext;

    // Open-bounded spend defaults to the trailing 30 days.
    private static final Duration DEFAULT_SPEND_WINDOW = Duration.ofDays(30);

    /** Ranks the workspace's members by spend. */
    @GET
    @Path("members")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public MemberSpendPageResponse rankMembersBySpend(
        @PathParam("apiProductId") final String apiProductId,
        @QueryParam("from") @Nullable final Long from,
        @QueryParam("to") @Nullable final Long to,
        @QueryParam("page") @DefaultValue("1") @Min(1) final int page,
        @QueryParam("perPage") @DefaultValue("10") @Min(1) @Max(100) final int perPage
    ) {
        // The window is resolved before the use case runs, so the use case always receives two
        // non-null instants even when both query parameters are absent.
        final SpendWindow window = spendWindow(from, to);

        // Bean Validation bounds page to at least 1 and perPage to 1..100 before this call, so the
        // use case never sees a zero or oversized page.
        final var output = rankWorkspaceMembersBySpendUseCase.execute(
            new RankWorkspaceMembersBySpendUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                window.from(),
                window.to(),
                page,
                perPage
            )
        );

        // page and perPage are passed again so the response can report the paging that was
        // requested alongside the use case output.
        return MemberSpendPageResponse.of(output, page, perPage);
    }

    /**
     * CSV export of the member ranking for the time window, as a single page of up to 10000 rows.
     */
    @GET
    @Path("members/_export")
    @Permissions(@Permission(value = RolePermission.AI_WORKSPACE_USER, acls = RolePermissionAction.READ))
    @Produces("text/csv")
    public Response exportMemberSpend(
        @PathParam("apiProductId") final String apiProductId,
        @QueryParam("from") @Nullable final Long from,
        @QueryParam("to") @Nullable final Long to
    ) {
        final SpendWindow window = spendWindow(from, to);
        // Bypasses the 100-row cap of the JSON endpoint by asking for page 1 with 10000 rows;
        // members ranked beyond that first page are not part of the export.
        final var output = rankWorkspaceMembersBySpendUseCase.execute(
            new RankWorkspaceMembersBySpendUseCase.Input(
                GraviteeContext.getExecutionContext(),
                RequestUser.of(securityContext),
                apiProductId,
                window.from(),
                window.to(),
                1,
                10000
            )
        );
        // The product id is handed to the CSV builder together with the ranking output.
        return MemberSpendCsvResponse.of(output, apiProductId);
    }

    /** Defaults applied when the caller omits a window bound. */
    private SpendWindow spendWindow(@Nullable final Long from, @Nullable final Long to) {
        // An explicit upper bound is taken as epoch milliseconds; otherwise the window ends at the
        // clock's current instant.
        final Instant end = to != null ? Instant.ofEpochMilli(to) : clock.instant();
        // The default start is measured back from the resolved end, not from now. For example,
        // to=3000000000 and no from gives start = 3000000000 - 2592000000 = 408000000 ms.
        final Instant start = from != null ? Instant.ofEpochMilli(from) : end.minus(DEFAULT_SPEND_WINDOW);
        return new SpendWindow(start, end);
    }

    /**
     * Resolved window bounds shared by both endpoints.
     */
    private record SpendWindow(Instant from, Instant to) {}
}
