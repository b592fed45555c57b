/*
 * Captures the domainId path segment and passes the rest of the request to a DomainResource
 * obtained from the resource context; endpoints further down read domainId as a @PathParam.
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
public class DomainsResource {

    @Context
    private ResourceContext resourceContext;

    @Path("/{domainId}")
    public DomainResource domain() {
        return resourceContext.getResource(DomainResource.class);
    }
}
