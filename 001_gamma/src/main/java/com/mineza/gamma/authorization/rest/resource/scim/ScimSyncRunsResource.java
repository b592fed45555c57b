/*
 * Serves three read-only endpoints over the SCIM sync runs of the current environment: a filtered
 * page of runs, the latest run of each connection, and one run by id. Each handler reads the
 * environment from GraviteeContext, builds the Input record of one injected use case, maps the
 * result through ScimConnectionDtoMapper and does all of it inside AuthzCalls.execute. The two
 * list reads map rows to the summary DTO, and the by-id read maps to the full run DTO. Nothing is
 * kept between calls except the three use cases fixed at construction.
 */
package com.mineza.gamma.authorization.rest.resource.scim;

import com.mineza.gamma.authorization.core.scim.exception.ScimSyncRunNotFoundException;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRunFilter;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;
import com.mineza.gamma.authorization.core.scim.use_case.FindPageScimSyncRunsUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimSyncRunByIdUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.ListLatestScimSyncRunsUseCase;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.rest.dto.PagedResponseDto;
import com.mineza.gamma.authorization.rest.dto.ScimSyncRunResponse;
import com.mineza.gamma.authorization.rest.dto.ScimSyncRunSummaryResponse;
import com.mineza.gamma.authorization.rest.exception.AuthzCalls;
import com.mineza.gamma.authorization.rest.exception.ErrorBody;
import com.mineza.gamma.authorization.rest.resource.mapper.scim.ScimConnectionDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.Size;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Reads sync history across the whole environment. Starting, cancelling and watching a single
 * connection's run stay on {@link ScimSyncsResource}.
 *
 * <p>
 * All three reads need {@code READ} on {@code ENVIRONMENT_AUTHZ_SCIM_SYNC}. The list rows
 * ({@link ScimSyncRunSummaryResponse}) leave the skipped records out; reading one run by id
 * carries them.
 * </p>
 */
@Path("/scim/syncs/runs")
@Tag(name = "SCIM connections")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ScimSyncRunsResource {

    /** Upper bound on the repeated {@code connectionId} filter. */
    static final int MAX_CONNECTION_IDS = 100;

    /**
     * Use case behind the paged list; its Input takes the environment, the filter and the paging
     * together, and its result's page() becomes the response.
     */
    private final FindPageScimSyncRunsUseCase findPageUseCase;
    /**
     * Use case behind the by-id read; its result holds an optional run, and an empty one is turned
     * into a not-found exception below.
     */
    private final GetScimSyncRunByIdUseCase getByIdUseCase;
    /**
     * Use case behind the latest-run list; its result exposes the runs as a map keyed by
     * connection id.
     */
    private final ListLatestScimSyncRunsUseCase listLatestUseCase;

    /**
     * The null checks make a missing use case fail when the resource is built, with a message
     * naming the absent one, rather than on the first request.
     */
    @Inject
    public ScimSyncRunsResource(
        FindPageScimSyncRunsUseCase findPageUseCase,
        GetScimSyncRunByIdUseCase getByIdUseCase,
        ListLatestScimSyncRunsUseCase listLatestUseCase
    ) {
        this.findPageUseCase = Objects.requireNonNull(findPageUseCase, "findPageUseCase must not be null");
        this.getByIdUseCase = Objects.requireNonNull(getByIdUseCase, "getByIdUseCase must not be null");
        this.listLatestUseCase = Objects.requireNonNull(listLatestUseCase, "listLatestUseCase must not be null");
    }

    /**
     * The connectionId list is capped at MAX_CONNECTION_IDS entries by the Size constraint; page
     * and perPage are optional and get defaults in the body.
     */
    @GET
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCIM_SYNC, acls = RolePermissionAction.READ)
    )
    @Operation(
        operationId = "listScimSyncRuns",
        summary = "List SCIM sync runs",
        description = "Every run in the environment, newest start first. Filters combine with AND, and" +
        " a repeated `connectionId` or `status` matches any of the values given. Rows carry the" +
        " counts and the error but not the skipped records; read one run by id for those."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "A page of runs",
                content = @Content(
                    schema = @Schema(ref = "#/components/schemas/PagedResponseDtoScimSyncRunSummaryResponse")
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "A filter, `page` or `perPage` is out of range",
                content = @Content(schema = @Schema(ref = "#/components/schemas/BadRequestError"))
            ),
        }
    )
    public PagedResponseDto<ScimSyncRunSummaryResponse> list(
        @QueryParam("connectionId") @Size(max = MAX_CONNECTION_IDS) final List<String> connectionIds,
        @Parameter(
            array = @ArraySchema(schema = @Schema(implementation = ScimSyncStatus.class))
        ) @QueryParam("status") final List<String> statuses,
        @QueryParam("page") final Integer page,
        @QueryParam("perPage") final Integer perPage
    ) {
        // All the work sits inside the lambda, so anything thrown while parsing statuses, building
        // the Pageable or querying propagates into AuthzCalls.execute instead of straight out of
        // this method.
        return AuthzCalls.execute(() -> {
            // A missing page means 1 and a missing perPage means Pageable.DEFAULT_PER_PAGE, so
            // ?page=3 alone gives Pageable.of(3, DEFAULT_PER_PAGE); values that are present go
            // through unchanged, with no range check here.
            final var pageable = Pageable.of(page == null ? 1 : page, perPage == null ? Pageable.DEFAULT_PER_PAGE : perPage);
            // An absent list and an empty list both become null, so the filter receives the same
            // value whichever way the caller leaves the connection ids out.
            final Collection<String> ids = connectionIds == null || connectionIds.isEmpty() ? null : connectionIds;
            // The raw query strings are turned into ScimSyncStatus values by parseStatuses before
            // they reach the filter.
            final Collection<ScimSyncStatus> status = ScimSyncStatus.parseStatuses(statuses);
            // The environment comes from the request context, not from a parameter, so the query
            // is scoped to the environment the call is made in.
            final var env = GraviteeContext.getCurrentEnvironment();
            // Each row of the returned page is converted with toRunSummaryDto, the form that
            // leaves out the skipped records.
            return PagedResponseDto.from(findPageUseCase.execute(new FindPageScimSyncRunsUseCase.Input(env, new ScimSyncRunFilter(ids, status), pageable)).page(), ScimConnectionDtoMapper::toRunSummaryDto);
        });
    }

    @GET
    @Path("/_latest")
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCIM_SYNC, acls = RolePermissionAction.READ)
    )
    @Operation(operationId = "listLatestScimSyncRuns", summary = "List the latest run of every SCIM connection")
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "The latest run of each connection that has run at least once",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = ScimSyncRunSummaryResponse.class)))
        )
    )
    public List<ScimSyncRunSummaryResponse> listLatest() {
        // The map's values become summaries in the map's own iteration order; nothing here sorts
        // them.
        return AuthzCalls.execute(() -> listLatestUseCase.execute(new ListLatestScimSyncRunsUseCase.Input(GraviteeContext.getCurrentEnvironment())).latestByConnectionId()
        .values()
        .stream()
        .map(ScimConnectionDtoMapper::toRunSummaryDto)
        .toList());
    }

    @GET
    @Path("/{runId}")
    @Permissions(
        @Permission(value = RolePermission.ENVIRONMENT_AUTHZ_SCIM_SYNC, acls = RolePermissionAction.READ)
    )
    @Operation(
        operationId = "getScimSyncRun",
        summary = "Get one SCIM sync run",
        description = "The whole run, including the skipped records and the warnings the list rows leave out."
    )
    @ApiResponses(
        {
            @ApiResponse(
                responseCode = "200",
                description = "The run",
                content = @Content(schema = @Schema(implementation = ScimSyncRunResponse.class))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No run has that id",
                content = @Content(schema = @Schema(implementation = ErrorBody.class))
            ),
        }
    )
    public ScimSyncRunResponse findById(
        @PathParam("runId") final String runId
    ) {
        return AuthzCalls.execute(() -> {
            // The environment is read once and used for both the lookup and the not-found
            // exception, so both name the same environment.
            final var env = GraviteeContext.getCurrentEnvironment();
            // An empty optional becomes ScimSyncRunNotFoundException.byRunId, the documented 404;
            // a present run is mapped to the full DTO that carries the skipped records.
            return getByIdUseCase.execute(new GetScimSyncRunByIdUseCase.Input(env, runId)).run().map(ScimConnectionDtoMapper::toRunDto).orElseThrow(() -> ScimSyncRunNotFoundException.byRunId(env, runId));
        });
    }
}
