// Stand-in for the host's type: the identity server (AM) management SDK's domain client ID metadata document (CIMD) settings.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class CimdSettings {

    private Boolean enabled;
}
