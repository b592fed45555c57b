// Stand-in for the host's type: a node of the cluster.
package io.gravitee.node.api.cluster;

public interface Member {
    boolean primary();
}
