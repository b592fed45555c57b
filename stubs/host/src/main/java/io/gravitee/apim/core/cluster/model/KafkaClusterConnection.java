// Stand-in for the host's type: one named connection of a multi-connection Kafka cluster.
package io.gravitee.apim.core.cluster.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.gravitee.definition.model.cluster.SecurityConfig;

@JsonIgnoreProperties(ignoreUnknown = true)
public record KafkaClusterConnection(String crossId, String bootstrapServers, SecurityConfig security) {}
