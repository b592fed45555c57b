/*
 * TLS settings for outbound calls to a remote endpoint.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record SslOptions(boolean trustAll, boolean verifyHostname, TrustStore trustStore, KeyStore keyStore) {
    /**
     * Defaults to no trust-all, hostname verification on, and no trust store or key store.
     */
    public static SslOptions defaults() {
        return new SslOptions(false, true, TrustStore.none(), KeyStore.none());
    }
}
