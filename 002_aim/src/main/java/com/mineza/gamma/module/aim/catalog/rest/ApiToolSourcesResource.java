/*
 * Serves the GET listing of API tool sources. It reads the caller's name and admin flag from the
 * injected SecurityContext and normalises page and perPage. It passes these, with the search text,
 * to ListApiToolSourcesUseCase, then wraps the page content and paging info in the two nested
 * records that define the JSON shape.
 */
package com.mineza.gamma.module.aim.catalog.rest;

import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.core.tool.use_case.ListApiToolSourcesUseCase;
import com.mineza.gamma.module.aim.rest.RequestUser;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.ApiToolSourceResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.tool.ApiToolSourceDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Lists the API tool sources visible to the current user.
 *
 * Paginated by {@code page} (default 1) and {@code perPage}
 * (default 20, capped at 200); {@code q} is forwarded as a search
 * query.
 */
@Component
@Produces(MediaType.APPLICATION_JSON)
public class ApiToolSourcesResource {

    @Inject
    private ListApiToolSourcesUseCase listApiToolSourcesUseCase;

    @Context
    private SecurityContext securityContext;

    @GET
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public Response list(@QueryParam("q") String query, @QueryParam("page") Integer page, @QueryParam("perPage") Integer perPage) {
        var ctx = GraviteeContext.getExecutionContext();
        var userId = RequestUser.principalName(securityContext);
        // The admin flag travels separately from the user id, and how it widens or narrows the
        // result is left to the use case.
        var isAdmin = RequestUser.isAdmin(securityContext);
        // Absent or out-of-range values are replaced, not clamped upward: page=0 falls back to
        // DEFAULT_PAGE, perPage=500 becomes MAX_PER_PAGE, and perPage=-3 falls back to
        // DEFAULT_PER_PAGE.
        var p = page != null && page >= 1 ? page : PaginationParam.DEFAULT_PAGE;
        var pp = perPage != null && perPage >= 1 ? Math.min(perPage, PaginationParam.MAX_PER_PAGE) : PaginationParam.DEFAULT_PER_PAGE;
        var output = listApiToolSourcesUseCase.execute(new ListApiToolSourcesUseCase.Input(ctx, userId, isAdmin, query, p, pp));
        var data = output
            .sources()
            .getContent()
            .stream()
            .map(ApiToolSourceDtoMapper::toDto)
            .toList();
        // The pagination block echoes the normalised p and pp rather than the raw query params, so
        // a request for perPage=500 reports the capped value. totalCount is the page's total
        // element count, not the size of data.
        return Response.ok(
            new ApiToolSourcesResponse(data, new PageInfo(p, pp, output.sources().getTotalElements()))
        ).build();
    }

    public record ApiToolSourcesResponse(
            List<ApiToolSourceResponse> data,
            PageInfo pagination
        ) {}

    /**
     * totalCount is a long so that it can hold getTotalElements without narrowing.
     */
    public record PageInfo(int page, int perPage, long totalCount) {}
}
