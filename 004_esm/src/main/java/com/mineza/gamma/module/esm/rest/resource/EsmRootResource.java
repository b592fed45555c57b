/*
 * Routes requests under the kafka-explorer path to a KafkaExplorerResource supplied by the JAX-RS
 * container.
 */
package com.mineza.gamma.module.esm.rest.resource;

import com.mineza.gamma.module.esm.kafkaexplorer.rest.resource.KafkaExplorerResource;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

public class EsmRootResource {

    @Context
    private ResourceContext resourceContext;

    @Path("/kafka-explorer")
    public KafkaExplorerResource kafkaExplorer() {
        // Using ResourceContext lets the container inject the sub-resource's fields, unlike
        // calling new.
        return resourceContext.getResource(KafkaExplorerResource.class);
    }


}
