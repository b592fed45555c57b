// Stand-in for the host's type: the identity server (AM) management SDK's domain OIDC settings.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class OIDCSettings {

    private CimdSettings cimdSettings;
}
