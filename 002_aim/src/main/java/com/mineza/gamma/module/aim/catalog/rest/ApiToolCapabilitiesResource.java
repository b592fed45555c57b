/*
 * Handles a JSON POST that turns a list of API ids into tool capability descriptions. The body is
 * checked first, then the current execution context and the ids go to
 * GenerateApiToolCapabilitiesUseCase. Each returned capability is mapped to a DTO and wrapped in a
 * 200 response. The resource is reached through the ApiToolsResource locator, and its method
 * requires READ on the AI catalog permission.
 */
package com.mineza.gamma.module.aim.catalog.rest;

import com.mineza.gamma.module.aim.catalog.rest.error.BadRequest;
import com.mineza.gamma.module.aim.core.tool.use_case.GenerateApiToolCapabilitiesUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.GenerateApiToolCapabilitiesRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.tool.GenerateApiToolCapabilitiesResponse;
import com.mineza.gamma.module.aim.rest.resource.mapper.tool.ApiToolCapabilitiesDtoMapper;

import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * Generates the capabilities of all the requested APIs in a single POST.
 * An empty or missing list of api ids is rejected as a bad request.
 */
@Component
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ApiToolCapabilitiesResource {

    @Inject
    private GenerateApiToolCapabilitiesUseCase generateApiToolCapabilitiesUseCase;

    @POST
    @Permissions({ @Permission(value = RolePermission.ENVIRONMENT_AI_CATALOG, acls = { RolePermissionAction.READ }) })
    public Response generate(GenerateApiToolCapabilitiesRequest input) {
        // A missing body, a null list and an empty list all end in the same BadRequest before the
        // use case runs, so a body of {"apiIds": []} never reaches execute.
        if (input == null || input.apiIds() == null || input.apiIds().isEmpty()) {
            throw BadRequest.of("api-tool.generate-capabilities.invalid", "apiIds must contain at least one api id");
        }
        var ctx = GraviteeContext.getExecutionContext();
        var output = generateApiToolCapabilitiesUseCase.execute(
                new GenerateApiToolCapabilitiesUseCase.Input(ctx, input.apiIds()));
        // The mapped DTOs keep the order in which the use case returned the capabilities, because
        // the stream only maps and collects.
        var data = output
                .capabilities()
                .stream()
                .map(ApiToolCapabilitiesDtoMapper::toDto)
                .toList();
        return Response.ok(new GenerateApiToolCapabilitiesResponse(data)).build();
    }
}
