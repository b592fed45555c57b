// Stand-in for the host's licence manager: there is no platform licence here, so every feature is refused.
package io.gravitee.apim.host.service;

import io.gravitee.node.api.license.License;
import io.gravitee.node.api.license.LicenseManager;
import org.springframework.stereotype.Component;

@Component
public class RefusingLicenseManager implements LicenseManager {

    @Override
    public License getPlatformLicense() {
        return null;
    }
}
