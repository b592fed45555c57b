// Stand-in for the host's type: the identity server (AM) management SDK's identity provider list entry.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class FilteredIdentityProviderInfo {

    private String id;
    private String name;
    private String type;
}
