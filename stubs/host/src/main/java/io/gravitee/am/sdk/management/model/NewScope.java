// Stand-in for the host's type: the identity server (AM) management SDK's scope creation body.
package io.gravitee.am.sdk.management.model;

import lombok.Data;

@Data
public class NewScope {

    private String key;
    private String name;
    private String description;

    public NewScope key(String key) {
        this.key = key;
        return this;
    }

    public NewScope name(String name) {
        this.name = name;
        return this;
    }

    public NewScope description(String description) {
        this.description = description;
        return this;
    }
}
