// Stand-in for the host's type: the SASL part of a cluster's security block.
package io.gravitee.definition.model.cluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SaslConfig(SaslMechanismConfig mechanism) {}
