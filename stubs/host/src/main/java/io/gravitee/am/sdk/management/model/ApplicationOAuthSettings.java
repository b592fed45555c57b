// Stand-in for the host's type: the identity server (AM) management SDK's application OAuth settings.
package io.gravitee.am.sdk.management.model;

import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class ApplicationOAuthSettings {

    private String clientId;
    private String clientSecret;
    private List<String> redirectUris;
    private String tokenEndpointAuthMethod;
    private Map<String, Object> jwks;
    private String jwksUri;
    private List<String> grantTypes;
    private List<String> responseTypes;
    private List<String> scopes;
}
