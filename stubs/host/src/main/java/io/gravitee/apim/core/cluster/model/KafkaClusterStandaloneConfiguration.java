// Stand-in for the host's type: the configuration of a single-connection Kafka cluster.
package io.gravitee.apim.core.cluster.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.gravitee.definition.model.cluster.SecurityConfig;

@JsonIgnoreProperties(ignoreUnknown = true)
public record KafkaClusterStandaloneConfiguration(String bootstrapServers, SecurityConfig security) {}
