package com.mineza.gamma.module.aim.core.workflow.port.service_provider;

import java.util.Optional;

/**
 * Resolves the HTTP backend target URL of an API in an environment.
 */
public interface ApiHttpBackendLookupPort {

    /**
     * @return HTTP backend target URL of the API, if any.
     */
    Optional<String> resolveHttpBackendTarget(String environmentId, String apiId);
}
