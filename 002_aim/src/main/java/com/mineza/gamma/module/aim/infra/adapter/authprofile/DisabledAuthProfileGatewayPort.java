/*
 * Gateway port used when gateway publication is off: publish and unpublish do nothing, enabled
 * reports false, no credential is held and no version is reported as published.
 */
package com.mineza.gamma.module.aim.infra.adapter.authprofile;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Gateway port that publishes nothing and reports nothing as held. */
public class DisabledAuthProfileGatewayPort implements AuthProfileGatewayPort {

    @Override
    public void publish(AuthProfile profile, Set<String> allowedApiIds) {}

    @Override
    public boolean enabled() {
        return false;
    }

    @Override
    public boolean holds(String environmentId, UUID credentialId) {
        return false;
    }

    @Override
    public void unpublish(String environmentId, UUID credentialId) {}

    /**
     * An empty map means a caller comparing versions finds nothing published for any credential in
     * the environment.
     */
    @Override
    public Map<UUID, PublishedVersion> publishedVersions(String environmentId) {
        return Map.of();
    }
}
