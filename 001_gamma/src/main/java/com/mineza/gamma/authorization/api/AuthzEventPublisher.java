package com.mineza.gamma.authorization.api;

import java.util.Set;

/**
 * Tells the gateways about authorization changes: one event per target ({@code targetPdpId@tag}) that
 * must pick up the change. A failure throws {@code AuthzEventPublishException}.
 *
 * @param kind    what changed: ENTITY, POLICY, SCHEMA or PDP
 * @param action  DEPLOY (publish the payload) or UNDEPLOY (withdraw the object)
 * @param payload the object published, or null when withdrawn
 */
public interface AuthzEventPublisher {
    void publish(String environmentId, String kind, String action, String objectId, Set<String> targets, Object payload);
}
