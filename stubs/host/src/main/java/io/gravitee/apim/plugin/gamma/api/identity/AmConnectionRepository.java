// Stand-in for the host's type: reads an organization's AM connection.
package io.gravitee.apim.plugin.gamma.api.identity;

import java.util.Optional;

public interface AmConnectionRepository {
    Optional<AmConnection> findByOrg(String organizationId);

    boolean hasTokenForOrg(String organizationId);

    /** The organization's AM access token, or null when none is stored. */
    String findTokenForOrg(String organizationId);
}
