// Stand-in for the host's type: a host parameter key.
package io.gravitee.rest.api.model.parameters;

public enum Key {
    PORTAL_ENTRYPOINT("portal.entrypoint");

    private final String key;

    Key(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
