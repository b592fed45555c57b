// Stand-in for the host's type: the kinds of registered Kafka cluster.
package io.gravitee.definition.model.cluster;

public enum ClusterType {
    KAFKA_CLUSTER_STANDALONE,
    KAFKA_CLUSTER,
    KAFKA_VIRTUAL_CLUSTER,
}
