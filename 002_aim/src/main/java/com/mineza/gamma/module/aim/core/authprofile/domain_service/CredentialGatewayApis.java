package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import java.util.Set;
import java.util.UUID;

/**
 * Looks up the gateway API ids a stored credential must be granted on.
 */
@FunctionalInterface
public interface CredentialGatewayApis {
  /**
   * An empty set leads CredentialGrants.publish to remove the credential from the gateway.
   */
  Set<String> apiIdsUsing(String environmentId, UUID credentialId);
}
