/*
 * Holds a pre-issued token; a null type defaults to OAUTHBEARER_TOKEN, and a one-argument
 * constructor builds it from the token alone.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

/** SASL/OAUTHBEARER with a pre-issued bearer token. */
public record OauthbearerTokenMechanism(String type, String token) implements SaslMechanism {
    public OauthbearerTokenMechanism {
        type = type == null ? OAUTHBEARER_TOKEN : type;
    }

    public OauthbearerTokenMechanism(String token) {
        this(OAUTHBEARER_TOKEN, token);
    }
}
