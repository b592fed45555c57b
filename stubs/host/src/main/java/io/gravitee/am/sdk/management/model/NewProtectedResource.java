// Stand-in for the host's type: the identity server (AM) management SDK's protected resource creation body.
package io.gravitee.am.sdk.management.model;

import java.util.List;
import lombok.Data;

@Data
public class NewProtectedResource {

    private String name;
    private String type;
    private List<String> resourceIdentifiers;

    public NewProtectedResource name(String name) {
        this.name = name;
        return this;
    }

    public NewProtectedResource type(String type) {
        this.type = type;
        return this;
    }

    public NewProtectedResource resourceIdentifiers(List<String> resourceIdentifiers) {
        this.resourceIdentifiers = resourceIdentifiers;
        return this;
    }
}
