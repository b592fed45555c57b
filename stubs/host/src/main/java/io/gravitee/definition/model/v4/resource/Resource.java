// Stand-in for the host's type: a resource of a v4 API.
package io.gravitee.definition.model.v4.resource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Resource {

    private String name;
    private String type;
    private String configuration;

    @Builder.Default
    private boolean enabled = true;
}
