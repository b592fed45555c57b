/*
 * The NONE mechanism; a null type defaults to NONE, and validation treats it as absent.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

/** SASL mechanism NONE. */
public record NoneMechanism(String type) implements SaslMechanism {
    public NoneMechanism {
        type = type == null ? NONE : type;
    }

    public NoneMechanism() {
        this(NONE);
    }
}
