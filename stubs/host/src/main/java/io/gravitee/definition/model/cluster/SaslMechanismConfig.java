// Stand-in for the host's type: a cluster's SASL mechanism and its credentials.
package io.gravitee.definition.model.cluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record SaslMechanismConfig(String type, String username, String password) {}
