/*
 * Turns schema placements into publish events. deploy validates the new targets, publishes the
 * whole document to them, and then withdraws it from targets the previous version held that the
 * new one does not. undeploy sends an UNDEPLOY event with no payload and sends nothing when the
 * document has no targets.
 */
package com.mineza.gamma.authorization.core.schema.domain_service;

import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.DomainService;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;

/** Publishes a schema document to the PDP gateways it is placed on, and withdraws it from those it leaves. */
@DomainService
@AllArgsConstructor
public class SchemaDeploymentDomainService {

    public static final String SCHEMA = "SCHEMA";

    private final AuthzEventPublisher eventPublisher;
    private final AuthzTargetResolver targetResolver;

    public void deploy(AuthzSchema before, AuthzSchema after) {
        targetResolver.validateTargets(after.environmentId(), after.targets());
        eventPublisher.publish(after.environmentId(), SCHEMA, "DEPLOY", after.id(), after.targets(), after);
        if (before != null) {
            // For example, a before on {p1@a, p2@b} and an after on {p2@b} give dropped {p1@a}, so
            // the document is withdrawn from that target only.
            Set<String> dropped = new HashSet<>(before.targets());
            dropped.removeAll(after.targets());
            undeploy(before.withTargets(dropped));
        }
    }

    public void undeploy(AuthzSchema schema) {
        if (!schema.targets().isEmpty()) {
            eventPublisher.publish(schema.environmentId(), SCHEMA, "UNDEPLOY", schema.id(), schema.targets(), null);
        }
    }
}
