// Stand-in for the host's type: how a group spreads calls over its endpoints.
package io.gravitee.definition.model.v4.endpointgroup.loadbalancer;

public enum LoadBalancerType {
    ROUND_ROBIN,
    RANDOM,
    WEIGHTED_ROUND_ROBIN,
    WEIGHTED_RANDOM,
}
