// Stand-in for the host's type: the common part of an endpoint.
package io.gravitee.definition.model.v4.endpointgroup;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
public abstract class AbstractEndpoint {

    private String name;
    private String type;

    @lombok.Builder.Default
    private int weight = 1;

    private boolean secondary;

    @lombok.Builder.Default
    private boolean inheritConfiguration = true;

    private String configuration;
    private String sharedConfigurationOverride;
}
