// Stand-in for the host's type: an entity with an id.
package io.gravitee.rest.api.model;

public interface Identifiable {
    String getId();
}
