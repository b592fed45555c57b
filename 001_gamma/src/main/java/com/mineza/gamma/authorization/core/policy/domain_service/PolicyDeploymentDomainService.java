/*
 * Sends DEPLOY and UNDEPLOY events keyed by a policy's entityId. deploy validates the targets
 * first and carries the policy, while undeploy carries no payload. redeploy combines the two for
 * an edited policy.
 */
package com.mineza.gamma.authorization.core.policy.domain_service;

import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.DomainService;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;

/** Publishes a deployed policy to the gateways of its targets, and withdraws it from them. */
@DomainService
@AllArgsConstructor
public class PolicyDeploymentDomainService {

    public static final String POLICY = "POLICY";

    private final AuthzEventPublisher eventPublisher;
    private final AuthzTargetResolver targetResolver;

    public void deploy(AuthzPolicy policy) {
        // Targets are validated before publishing, so an invalid target throws and no event is
        // sent.
        targetResolver.validateTargets(policy.environmentId(), policy.targets());
        eventPublisher.publish(policy.environmentId(), POLICY, "DEPLOY", policy.entityId(), policy.targets(), policy);
    }

    public void undeploy(AuthzPolicy policy) {
        eventPublisher.publish(policy.environmentId(), POLICY, "UNDEPLOY", policy.entityId(), policy.targets(), null);
    }

    /** After an update of a deployed policy: published to its targets, withdrawn from the targets it left. */
    public void redeploy(AuthzPolicy before, AuthzPolicy after) {
        deploy(after);
        // Example: before {a@x, b@y} and after {b@y, c@z} give dropped {a@x}; deploy has already
        // covered b@y and c@z.
        Set<String> dropped = new HashSet<>(before.targets());
        dropped.removeAll(after.targets());
        if (!dropped.isEmpty()) {
            eventPublisher.publish(after.environmentId(), POLICY, "UNDEPLOY", after.entityId(), dropped, null);
        }
    }
}
