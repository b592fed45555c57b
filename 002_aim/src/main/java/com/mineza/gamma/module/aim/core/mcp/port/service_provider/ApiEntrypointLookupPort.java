/*
 * Resolves an API's HTTP target within an organization and environment, or returns empty.
 */
package com.mineza.gamma.module.aim.core.mcp.port.service_provider;

import java.util.Optional;

public interface ApiEntrypointLookupPort {
  Optional<String> resolveHttpTarget(String organizationId, String environmentId, String apiId);
}
