// Stand-in for the host's type: the identity server (AM) management SDK's scope.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class Scope {

    private String id;
    private String key;
}
