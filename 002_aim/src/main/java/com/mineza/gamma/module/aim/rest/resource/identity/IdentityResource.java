/*
 * Top-level identity router: /am-config goes to AmConnectionResource and /environments goes to
 * EnvironmentsResource, both obtained through the JAX-RS resource context so that their injected
 * fields are populated.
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
public class IdentityResource {

    @Context
    private ResourceContext resourceContext;

    @Path("/am-config")
    public AmConnectionResource amConnection() {
        return resourceContext.getResource(AmConnectionResource.class);
    }

    @Path("/environments")
    public EnvironmentsResource environments() {
        return resourceContext.getResource(EnvironmentsResource.class);
    }
}
