// Stand-in for the host's type: a stored API with its definition as JSON.
package io.gravitee.repository.management.model;

import io.gravitee.definition.model.v4.ApiType;
import lombok.Data;

@Data
public class Api {

    private String id;
    private String environmentId;
    private String name;
    private ApiType type;
    /** The v4 definition, serialized as JSON. */
    private String definition;
    private LifecycleState lifecycleState;
    private String description;
    private String version;
    private Visibility visibility;
    private java.util.Date createdAt;
    private java.util.Date updatedAt;
    private java.util.List<String> labels;
    private java.util.Set<String> categories;
    private java.util.Set<String> groups;
    /** Data URIs. */
    private String picture;
    private String background;
    private boolean disableMembershipNotifications;
    private boolean allowMultiJwtOauth2Subscriptions;
    /** The portal lifecycle (CREATED, PUBLISHED...). */
    private String apiLifecycleState;
}
