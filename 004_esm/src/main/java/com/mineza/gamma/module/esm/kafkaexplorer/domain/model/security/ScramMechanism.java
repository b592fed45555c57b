package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

/** SASL/SCRAM-SHA-256 or SCRAM-SHA-512 with a static user/password. */
public record ScramMechanism(String type, String username, String password) implements SaslMechanism {}
