// Stand-in for the host's type: an API as the service layer returns it.
package io.gravitee.rest.api.model.v4.api;

public interface GenericApiEntity extends io.gravitee.rest.api.model.Identifiable {
    String getId();

    String getName();

    String getDescription();

    String getApiVersion();

    /** When the API was last deployed, or null when it never was. */
    java.util.Date getDeployedAt();
}
