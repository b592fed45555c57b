// Stand-in for the host's AM connection service: the organizations' connection to the identity server, from the settings (host.am.*); none when host.am.url is unset.
package io.gravitee.apim.host.service;

import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.gravitee.rest.api.service.AmConnectionService;
import java.util.Optional;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class SettingsAmConnectionService implements AmConnectionService {

    private final Environment settings;

    public SettingsAmConnectionService(Environment settings) {
        this.settings = settings;
    }

    @Override
    public Optional<AmConnection> findByOrganization(String organizationId) {
        String url = settings.getProperty("host.am.url");
        if (url == null || url.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new AmConnection(
            url,
            settings.getProperty("host.am.environment"),
            settings.getProperty("host.am.domain"),
            settings.getProperty("host.am.domain-hrid"),
            settings.getProperty("host.am.gateway-url")
        ));
    }

    @Override
    public String findToken(String organizationId) {
        return findByOrganization(organizationId).map(c -> settings.getProperty("host.am.token")).orElse(null);
    }
}
