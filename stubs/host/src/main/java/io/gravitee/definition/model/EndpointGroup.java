// Stand-in for the host's type: a group of endpoints of a pre-v4 API definition.
package io.gravitee.definition.model;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EndpointGroup {
    private Set<Endpoint> endpoints;
}
