// Stand-in for the host's type: the security block of a registered Kafka cluster.
package io.gravitee.definition.model.cluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.gravitee.plugin.configurations.ssl.SslOptions;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SecurityConfig(SecurityProtocol protocol, SaslConfig sasl, SslOptions ssl) {}
