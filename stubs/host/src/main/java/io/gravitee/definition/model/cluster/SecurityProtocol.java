// Stand-in for the host's type: the Kafka security protocols.
package io.gravitee.definition.model.cluster;

public enum SecurityProtocol {
    PLAINTEXT,
    SSL,
    SASL_PLAINTEXT,
    SASL_SSL,
}
