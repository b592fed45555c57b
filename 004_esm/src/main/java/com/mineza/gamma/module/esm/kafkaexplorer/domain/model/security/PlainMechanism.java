/*
 * Holds a username and password; a null type defaults to PLAIN, and a two-argument constructor
 * fills the type itself.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

/** SASL/PLAIN with a static username and password. */
public record PlainMechanism(String type, String username, String password) implements SaslMechanism {
    public PlainMechanism {
        type = type == null ? PLAIN : type;
    }

    public PlainMechanism(String username, String password) {
        this(PLAIN, username, password);
    }
}
