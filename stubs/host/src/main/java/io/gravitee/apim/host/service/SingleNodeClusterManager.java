// Stand-in for the host's cluster manager: the host server runs as one node, which is the primary.
package io.gravitee.apim.host.service;

import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.api.cluster.Member;
import org.springframework.stereotype.Component;

@Component
public class SingleNodeClusterManager implements ClusterManager {

    private final Member self = () -> true;

    @Override
    public Member self() {
        return self;
    }
}
