/*
 * Routes requests under one domain to its sub-resources: identity providers, CIMD status, CIMD
 * validation, trust domains and agents. Each locator asks the JAX-RS resource context for an
 * instance so that its @Inject and @Context fields are filled; an instance created with new would
 * not have them set. The path parameters already matched stay available to the endpoints of those
 * sub-resources.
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
public class DomainResource {

    @Context
    private ResourceContext resourceContext;

    @Path("/identity-providers")
    public IdentityProvidersResource identityProviders() {
        return resourceContext.getResource(IdentityProvidersResource.class);
    }

    @Path("/cimd-status")
    public CimdStatusResource cimdStatus() {
        return resourceContext.getResource(CimdStatusResource.class);
    }

    @Path("/cimd")
    public CimdResource cimd() {
        return resourceContext.getResource(CimdResource.class);
    }

    @Path("/trust-domains")
    public TrustDomainsResource trustDomains() {
        return resourceContext.getResource(TrustDomainsResource.class);
    }

    @Path("/agents")
    public AgentsResource agents() {
        return resourceContext.getResource(AgentsResource.class);
    }
}
