// Stand-in for the host's type: the proxy part of a pre-v4 API definition.
package io.gravitee.definition.model;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Proxy {
    private Set<EndpointGroup> groups;
}
