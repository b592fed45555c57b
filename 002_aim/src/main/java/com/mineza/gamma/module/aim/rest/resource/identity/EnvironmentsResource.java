/*
 * Matches /{envId}/domains in a single step, capturing envId, and hands the remainder of the
 * request to a DomainsResource obtained from the JAX-RS resource context.
 */
package com.mineza.gamma.module.aim.rest.resource.identity;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class EnvironmentsResource {

    @Context
    private ResourceContext resourceContext;

    @Path("/{envId}/domains")
    public DomainsResource domains() {
        return resourceContext.getResource(DomainsResource.class);
    }
}
