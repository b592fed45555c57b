// Stand-in for the host's type: the identity server (AM) management SDK's user.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class User {

    private String id;
    private String username;
    private String displayName;
    private String email;
    private Boolean enabled;
}
