// Stand-in for the host's type: the identity server (AM) management SDK's security domain.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class Domain {

    private String id;
    private String name;
    private String hrid;
    private OIDCSettings oidc;
}
