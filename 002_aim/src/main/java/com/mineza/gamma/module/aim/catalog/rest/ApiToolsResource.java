/*
 * Routes the two API tool paths to their resources by asking the JAX-RS ResourceContext for
 * instances. This way the returned objects get request-level @Context injection, such as the
 * SecurityContext that ApiToolSourcesResource reads. Creating them with new would skip that
 * injection.
 */
package com.mineza.gamma.module.aim.catalog.rest;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

/**
 * Sub-resource locator for the API tool endpoints:
 *
 *   - {@code GET /sources} → {@link ApiToolSourcesResource}
 *   - {@code POST /_generateCapabilities} → {@link ApiToolCapabilitiesResource}
 */
@Component
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ApiToolsResource {

    @Context
    private ResourceContext resourceContext;

    @Path("/sources")
    public ApiToolSourcesResource sources() {
        return resourceContext.getResource(ApiToolSourcesResource.class);
    }

    @Path("/_generateCapabilities")
    public ApiToolCapabilitiesResource generateCapabilities() {
        return resourceContext.getResource(ApiToolCapabilitiesResource.class);
    }
}
