/*
 * Builds client SSL engines for Kafka from a context that accepts every peer certificate chain
 * while still presenting the configured client key. configure first lets the superclass load the
 * keystore. It then reads cipher suites, protocols, protocol name and provider from the same
 * config map and builds its own SSLContext, whose key managers come from that keystore.
 * createClientSslEngine depends on the context that configure builds. Each engine is set to client
 * mode, limited to the configured suites and protocols when these are given, and gets the endpoint
 * identification algorithm passed in by the caller. Server engines are refused, and close drops
 * the context before it delegates to the superclass.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.infra.domain_service;

import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.security.ssl.DefaultSslEngineFactory;

/**
 * Client-side SSL engine factory that accepts any peer certificate chain while keeping
 * the keystore of Kafka's {@link DefaultSslEngineFactory}, so brokers requiring a client
 * certificate still authenticate the client.
 * <p>
 * The engines honor the configured cipher-suite and protocol lists and the endpoint
 * identification algorithm; only the trust manager is replaced by a lenient one.
 */
public class TrustAllSslEngineFactory extends DefaultSslEngineFactory {

    /**
     * Every check method is empty, so no chain is ever rejected, and getAcceptedIssuers reports no
     * issuers; having no state, one instance is shared by all factories.
     */
    private static final TrustManager[] TRUST_ALL = new TrustManager[] {
        new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {}

            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket) {}

            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) {}

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {}

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket) {}

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine) {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {};
            }
        },
    };

    /**
     * Null before configure and after close; createClientSslEngine dereferences it.
     */
    private SSLContext trustAllContext;
    /**
     * Null means the engine keeps its default list; toArray turns an empty list into null for the
     * same effect.
     */
    private String[] cipherSuites;
    private String[] enabledProtocols;

    @Override
    public void configure(final Map<String, ?> configs) {
        // Must come first: keyManagers reads keystore(), which reflects what the superclass
        // configure loaded.
        super.configure(configs);
        this.cipherSuites = toArray(configs.get(SslConfigs.SSL_CIPHER_SUITES_CONFIG));
        this.enabledProtocols = toArray(configs.get(SslConfigs.SSL_ENABLED_PROTOCOLS_CONFIG));
        // Both are null when absent; a missing protocol falls back to "TLS", and a missing
        // provider leaves the choice to the JDK's provider lookup.
        final String protocol = (String) configs.get(SslConfigs.SSL_PROTOCOL_CONFIG);
        final String provider = (String) configs.get(SslConfigs.SSL_PROVIDER_CONFIG);

        try {
            this.trustAllContext =
                provider != null
                    ? SSLContext.getInstance(protocol != null ? protocol : "TLS", provider)
                    : SSLContext.getInstance(protocol != null ? protocol : "TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the JDK choose its default. Any failure, such as an unknown protocol or a wrong
            // key password, becomes a KafkaException.
            this.trustAllContext.init(keyManagers(configs), TRUST_ALL, secureRandom(configs));
        } catch (final Exception e) {
            throw new KafkaException("Failed to create a trust-all SSL context", e);
        }
    }

    @Override
    public SSLEngine createClientSslEngine(final String peerHost, final int peerPort, final String endpointIdentification) {
        final SSLEngine sslEngine = trustAllContext.createSSLEngine(peerHost, peerPort);
        sslEngine.setUseClientMode(true);
        if (cipherSuites != null) {
            sslEngine.setEnabledCipherSuites(cipherSuites);
        }
        if (enabledProtocols != null) {
            sslEngine.setEnabledProtocols(enabledProtocols);
        }
        // getSSLParameters returns a copy, so the copy is changed and written back; a null
        // endpointIdentification sets no algorithm.
        final SSLParameters sslParameters = sslEngine.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm(endpointIdentification);
        sslEngine.setSSLParameters(sslParameters);
        return sslEngine;
    }

    @Override
    public SSLEngine createServerSslEngine(final String peerHost, final int peerPort) {
        throw new UnsupportedOperationException("TrustAllSslEngineFactory is client-side only");
    }

    /**
     * After this call, createClientSslEngine fails with NullPointerException until configure runs
     * again.
     */
    @Override
    public void close() {
        this.trustAllContext = null;
        super.close();
    }

    /**
     * Returns null when the superclass loaded no keystore, so the context then offers no client
     * certificate; the algorithm defaults to the JDK default.
     */
    private KeyManager[] keyManagers(final Map<String, ?> configs) throws Exception {
        final KeyStore keyStore = keystore();
        if (keyStore == null) {
            return null;
        }
        final String algorithm = (String) configs.get(SslConfigs.SSL_KEYMANAGER_ALGORITHM_CONFIG);
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
            algorithm != null ? algorithm : KeyManagerFactory.getDefaultAlgorithm()
        );
        keyManagerFactory.init(keyStore, keyPassword(configs));
        return keyManagerFactory.getKeyManagers();
    }

    /**
     * The key password takes precedence, with the keystore password as the fallback; returns null
     * when neither is set.
     */
    private char[] keyPassword(final Map<String, ?> configs) {
        Password password = (Password) configs.get(SslConfigs.SSL_KEY_PASSWORD_CONFIG);
        if (password == null) {
            password = (Password) configs.get(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG);
        }
        return password != null ? password.value().toCharArray() : null;
    }

    private SecureRandom secureRandom(final Map<String, ?> configs) throws Exception {
        final String implementation = (String) configs.get(SslConfigs.SSL_SECURE_RANDOM_IMPLEMENTATION_CONFIG);
        return implementation != null ? SecureRandom.getInstance(implementation) : null;
    }

    /**
     * List-typed options arrive as a List, so ["TLSv1.3"] becomes a one-element array; an empty
     * list, null or any value that is not a List gives null and leaves the engine defaults in
     * place.
     */
    private String[] toArray(final Object config) {
        if (config instanceof final List<?> values && !values.isEmpty()) {
            return values.toArray(new String[0]);
        }
        return null;
    }
}
