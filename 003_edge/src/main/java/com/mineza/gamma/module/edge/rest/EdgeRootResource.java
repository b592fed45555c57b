/*
 * Serves the edge configuration over JSON for the environment named in the thread's execution
 * context. A GET reads it through the get use case. A PUT hands it to the save use case together
 * with the organization, the environment and the calling user. Environment and organization never
 * come from the request body: they come from the execution context, and the user comes from the
 * injected security context. Apart from the two injected use cases, the resource keeps no state.
 */
package com.mineza.gamma.module.edge.rest;

import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;
import com.mineza.gamma.module.edge.core.use_case.GetEdgeConfigurationUseCase;
import com.mineza.gamma.module.edge.core.use_case.SaveEdgeConfigurationUseCase;

import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.GraviteeContext;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Map;

/**
 * Edge configuration of the current environment ({@code /configuration}): read it, or save and deploy it.
 */
@Produces(MediaType.APPLICATION_JSON)
public class EdgeRootResource {

    private final GetEdgeConfigurationUseCase getEdgeConfigurationUseCase;
    private final SaveEdgeConfigurationUseCase saveEdgeConfigurationUseCase;

    /**
     * Injected per request by JAX-RS; save reads the caller's principal name from it.
     */
    @Context
    private SecurityContext securityContext;

    @Inject
    public EdgeRootResource(
        final GetEdgeConfigurationUseCase getEdgeConfigurationUseCase,
        final SaveEdgeConfigurationUseCase saveEdgeConfigurationUseCase
    ) {
        this.getEdgeConfigurationUseCase = getEdgeConfigurationUseCase;
        this.saveEdgeConfigurationUseCase = saveEdgeConfigurationUseCase;
    }

    /**
     * An environment with no saved configuration answers 404.
     */
    @GET
    @Path("/configuration")
    public Response get() {
        final String envId = GraviteeContext.getExecutionContext().getEnvironmentId();
        // An empty result becomes a 404 whose JSON body carries message and http_status fields, so
        // clients receive JSON either way; a present configuration is returned with a 200.
        return getEdgeConfigurationUseCase
            .execute(new GetEdgeConfigurationUseCase.Input(envId))
            .configuration()
            .map(configuration -> Response.ok(configuration).build())
            .orElseGet(() ->
                Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(Map.of("message", "No edge configuration for environment [" + envId + "]", "http_status", 404))
                    .build()
            );
    }

    @PUT
    @Path("/configuration")
    @Consumes(MediaType.APPLICATION_JSON)
    public EdgeConfiguration save(final EdgeConfiguration configuration) {
        final ExecutionContext executionContext = GraviteeContext.getExecutionContext();
        // The principal name is passed as the saving user; when the basic-auth user is admin, the
        // test sees the deployed API owned by admin.
        final String userId = securityContext.getUserPrincipal().getName();
        // Returns the configuration the use case hands back, which JAX-RS serializes with a 200.
        return saveEdgeConfigurationUseCase
            .execute(
                new SaveEdgeConfigurationUseCase.Input(
                    executionContext.getOrganizationId(),
                    executionContext.getEnvironmentId(),
                    userId,
                    configuration
                )
            )
            .configuration();
    }
}
