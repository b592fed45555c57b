package com.mineza.gamma.module.aim.core.workflow.port.service_provider;

import java.util.Optional;

/**
 * Resolves an HTTP backend target URL for an environment.
 */
public interface ApiHttpBackendLookupPort {

    /**
     * @return HTTP backend target URL for the environment, if any.
     */
    Optional<String> resolveHttpBackendTarget(String environmentId, String organizationId);
}
