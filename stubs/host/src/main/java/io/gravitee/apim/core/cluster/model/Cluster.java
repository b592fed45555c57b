// Stand-in for the host's type: a registered Kafka cluster whose configuration is kept as free-form JSON.
package io.gravitee.apim.core.cluster.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.definition.model.cluster.ClusterType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Cluster {

    private String id;
    private String environmentId;
    private String name;
    private ClusterType type;
    private Object configuration;

    public KafkaClusterStandaloneConfiguration getKafkaClusterStandaloneConfiguration(ObjectMapper objectMapper) {
        return configuration == null ? null : objectMapper.convertValue(configuration, KafkaClusterStandaloneConfiguration.class);
    }

    public KafkaClusterConfiguration getKafkaClusterConfiguration(ObjectMapper objectMapper) {
        return configuration == null ? null : objectMapper.convertValue(configuration, KafkaClusterConfiguration.class);
    }
}
