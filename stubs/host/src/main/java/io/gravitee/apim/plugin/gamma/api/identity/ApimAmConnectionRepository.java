// Stand-in for the host's type: the AM connection repository backed by the host's AmConnectionService.
package io.gravitee.apim.plugin.gamma.api.identity;

import io.gravitee.rest.api.service.AmConnectionService;
import java.util.Optional;

public class ApimAmConnectionRepository implements AmConnectionRepository {

    private final AmConnectionService amConnectionService;

    public ApimAmConnectionRepository(AmConnectionService amConnectionService) {
        this.amConnectionService = amConnectionService;
    }

    @Override
    public Optional<AmConnection> findByOrg(String organizationId) {
        return amConnectionService.findByOrganization(organizationId);
    }

    @Override
    public boolean hasTokenForOrg(String organizationId) {
        String token = amConnectionService.findToken(organizationId);
        return token != null && !token.isBlank();
    }

    @Override
    public String findTokenForOrg(String organizationId) {
        return amConnectionService.findToken(organizationId);
    }
}
