// Stand-in for the host's type: the identity server (AM) management SDK's created protected resource with its client secret.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class ProtectedResourceSecret {

    private String id;
    private String clientId;
    private String clientSecret;
}
