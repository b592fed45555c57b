// Stand-in for the host's type: an API as the service layer returns it.
package io.gravitee.rest.api.model.v4.api;

public interface GenericApiEntity {
    String getId();

    String getName();
}
