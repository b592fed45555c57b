// Stand-in for the host's type: an API.
package io.gravitee.apim.core.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Api {

    private String id;
    private String environmentId;
    private String name;
    private String description;
    private String version;
    private java.time.ZonedDateTime createdAt;
    private java.time.ZonedDateTime updatedAt;
    /** A Kafka native API. */
    private boolean nativeApi;
    private io.gravitee.definition.model.v4.ApiType type;
    private LifecycleState lifecycleState;
    private Visibility visibility;
    /** The definition: a v4 {@code io.gravitee.definition.model.v4.Api} for the APIs here. */
    private io.gravitee.definition.model.ApiDefinition apiDefinitionValue;

    public boolean belongsToEnvironment(String environmentId) {
        return this.environmentId != null && this.environmentId.equals(environmentId);
    }

    public boolean isNative() {
        return nativeApi;
    }

    public enum LifecycleState {
        STARTED,
        STOPPED,
    }

    public enum Visibility {
        PUBLIC,
        PRIVATE,
    }
}
