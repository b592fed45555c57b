// Stand-in for the host's type: the identity server (AM) management SDK's application list entry.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class FilteredApplication {

    private String id;
    private String name;
    private String description;
    private Application.TypeEnum type;
    private String kind;
    private String clientId;
    private Boolean enabled;
    private Long createdAt;
    private Long updatedAt;
}
