// Stand-in for the host's type: the identity server (AM) management SDK's application settings.
package io.gravitee.am.sdk.management.model;

import java.util.Map;
import lombok.Data;

@Data
public class ApplicationSettings {

    private ApplicationOAuthSettings oauth;
    private Map<String, Object> workloadIdentitySettings;
}
