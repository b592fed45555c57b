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
}
