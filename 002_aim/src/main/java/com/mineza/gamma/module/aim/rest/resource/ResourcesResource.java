/*
 * Lists the resource plugins of the current organization and returns one plugin's schema, in both
 * cases by calling a Gravitee plugin use case and relaying its output. Both handlers require
 * ENVIRONMENT_API READ and take their scope only from GraviteeContext's current organization.
 */
package com.mineza.gamma.module.aim.rest.resource;

import com.mineza.gamma.module.aim.rest.resource.dto.resource.ResourcePluginDto;

import io.gravitee.apim.core.plugin.use_case.GetResourcePluginUseCase;
import io.gravitee.apim.core.plugin.use_case.GetResourcePluginsUseCase;
import io.gravitee.rest.api.model.permissions.RolePermission;
import io.gravitee.rest.api.model.permissions.RolePermissionAction;
import io.gravitee.rest.api.rest.annotation.Permission;
import io.gravitee.rest.api.rest.annotation.Permissions;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * Read-only catalogue of resource plugins: lists the plugins available to the current organization and returns the
 * configuration schema of one of them.
 */
public class ResourcesResource {

    /**
     * Field injection leaves these use cases null until the container injects them, so an instance
     * created with plain new cannot serve requests.
     */
    @Inject
    private GetResourcePluginsUseCase getResourcePluginsUseCase;

    @Inject
    private GetResourcePluginUseCase getResourcePluginUseCase;

    @GET
    @Path("plugins")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public List<ResourcePluginDto> listPlugins() {
        // Plugins are looked up by organization only, and each is converted with
        // ResourcePluginDto.from in the order returned.
        GetResourcePluginsUseCase.Output output = getResourcePluginsUseCase.getResourcesByOrganization(
                new GetResourcePluginsUseCase.Input(GraviteeContext.getCurrentOrganization()));
        return output.plugins().stream().map(ResourcePluginDto::from).toList();
    }

    /** Returns the raw JSON schema document for the given resource plugin. */
    @GET
    @Path("plugins/{pluginId}/schema")
    @Permissions(@Permission(value = RolePermission.ENVIRONMENT_API, acls = RolePermissionAction.READ))
    @Produces(MediaType.APPLICATION_JSON)
    public String getPluginSchema(@PathParam("pluginId") String pluginId) {
        // The third argument, true, is passed to the use case unchanged; its meaning is defined by
        // GetResourcePluginUseCase.
        GetResourcePluginUseCase.Output output = getResourcePluginUseCase.execute(
                new GetResourcePluginUseCase.Input(GraviteeContext.getCurrentOrganization(), pluginId, true));
        // The schema string becomes the response body as is, under the JSON media type.
        return output.schema();
    }
}
