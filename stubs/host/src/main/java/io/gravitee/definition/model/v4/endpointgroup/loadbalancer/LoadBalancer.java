// Stand-in for the host's type: the load balancer of an endpoint group.
package io.gravitee.definition.model.v4.endpointgroup.loadbalancer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoadBalancer {

    private LoadBalancerType type = LoadBalancerType.ROUND_ROBIN;
}
