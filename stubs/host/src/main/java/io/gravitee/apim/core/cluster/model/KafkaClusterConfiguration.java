// Stand-in for the host's type: the configuration of a Kafka cluster with several connections.
package io.gravitee.apim.core.cluster.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record KafkaClusterConfiguration(List<KafkaClusterConnection> connections) {}
