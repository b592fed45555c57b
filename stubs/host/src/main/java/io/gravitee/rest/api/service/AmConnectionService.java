// Stand-in for the host's type: the host service holding each organization's AM connection.
package io.gravitee.rest.api.service;

import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import java.util.Optional;

public interface AmConnectionService {
    Optional<AmConnection> findByOrganization(String organizationId);

    /** The organization's AM access token, or null when none is stored. */
    String findToken(String organizationId);
}
