// Stand-in for the host's type: the common part of an endpoint group.
package io.gravitee.definition.model.v4.endpointgroup;

import io.gravitee.definition.model.v4.endpointgroup.loadbalancer.LoadBalancer;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
public abstract class AbstractEndpointGroup<E extends AbstractEndpoint> {

    private String name;
    private String type;
    private LoadBalancer loadBalancer;
    private String sharedConfiguration;
    private List<E> endpoints;
}
