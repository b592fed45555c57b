// Stand-in for the host's type: the identity server (AM) management SDK's role.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class Role {

    private String id;
    private String name;
}
