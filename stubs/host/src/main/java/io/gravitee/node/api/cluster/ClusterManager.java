// Stand-in for the host's type: the cluster this node belongs to.
package io.gravitee.node.api.cluster;

public interface ClusterManager {
    Member self();
}
