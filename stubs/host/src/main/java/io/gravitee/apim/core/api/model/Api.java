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

    /** V4 for a v4 definition, V1 otherwise. */
    public io.gravitee.definition.model.DefinitionVersion getDefinitionVersion() {
        return apiDefinitionValue instanceof io.gravitee.definition.model.v4.Api
            ? io.gravitee.definition.model.DefinitionVersion.V4
            : io.gravitee.definition.model.DefinitionVersion.V1;
    }

    public io.gravitee.definition.model.v4.Api getApiDefinitionHttpV4() {
        return apiDefinitionValue instanceof io.gravitee.definition.model.v4.Api v4 ? v4 : null;
    }

    public io.gravitee.definition.model.Api getApiDefinition() {
        return apiDefinitionValue instanceof io.gravitee.definition.model.Api v2 ? v2 : null;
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
