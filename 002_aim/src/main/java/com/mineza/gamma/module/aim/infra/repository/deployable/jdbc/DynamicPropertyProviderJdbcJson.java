package com.mineza.gamma.module.aim.infra.repository.deployable.jdbc;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.KeyStore;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.SslOptions;
import com.mineza.gamma.module.aim.core.deployable.model.TrustStore;

import org.jspecify.annotations.Nullable;

public final class DynamicPropertyProviderJdbcJson {

    /**
     * Only the nested records are used; the holder class itself is never built.
     */
    private DynamicPropertyProviderJdbcJson() {}

    public record Header(String name, String value) {
        public static Header fromDomain(DynamicPropertyProviderConfig.Header header) {
            return new Header(header.name(), header.value());
        }

        public DynamicPropertyProviderConfig.Header toDomain() {
            return new DynamicPropertyProviderConfig.Header(name, value);
        }
    }

    /**
     * Components are positional and match the HttpClientOptions constructor order, so reordering
     * or swapping two longs here still compiles but silently exchanges values such as the connect
     * and read timeouts.
     */
    public record HttpClient(long connectTimeout, long readTimeout, long idleTimeout, long keepAliveTimeout,
                      boolean keepAlive, boolean pipelining, int maxConcurrentConnections, int maxWaitQueueSize,
                      long maxConnectionLifetime, boolean useCompression, boolean propagateClientAcceptEncoding,
                      boolean followRedirects) {
        public static HttpClient fromDomain(HttpClientOptions options) {
            return new HttpClient(options.connectTimeout(), options.readTimeout(), options.idleTimeout(),
                    options.keepAliveTimeout(), options.keepAlive(), options.pipelining(),
                    options.maxConcurrentConnections(), options.maxWaitQueueSize(), options.maxConnectionLifetime(),
                    options.useCompression(), options.propagateClientAcceptEncoding(), options.followRedirects());
        }

        public HttpClientOptions toDomain() {
            return new HttpClientOptions(connectTimeout, readTimeout, idleTimeout, keepAliveTimeout, keepAlive,
                    pipelining, maxConcurrentConnections, maxWaitQueueSize, maxConnectionLifetime, useCompression,
                    propagateClientAcceptEncoding, followRedirects);
        }
    }

    public record Proxy(boolean enabled, boolean useSystemProxy, @Nullable String host, int port, @Nullable String type,
                 @Nullable String username, @Nullable String password) {
        public static Proxy fromDomain(ProxyOptions proxy) {
            // The domain proxy type must be non-null, since name() is called on it directly.
            return new Proxy(proxy.enabled(), proxy.useSystemProxy(), proxy.host(), proxy.port(),
                    proxy.type().name(), proxy.username(), proxy.password());
        }

        /**
         * A null type becomes HTTP; a name that matches no ProxyType constant makes valueOf throw
         * IllegalArgumentException.
         */
        public ProxyOptions toDomain() {
            return new ProxyOptions(enabled, useSystemProxy, host, port,
                    type == null ? ProxyOptions.ProxyType.HTTP : ProxyOptions.ProxyType.valueOf(type), username,
                    password);
        }
    }

    /**
     * Either store may be null here, for example in stored data that lacks that block.
     */
    public record Ssl(boolean trustAll, boolean verifyHostname, @Nullable Trust trustStore, @Nullable Key keyStore) {
        public static Ssl fromDomain(SslOptions ssl) {
            // Both stores are always converted, so the stored form carries a Trust and a Key even
            // when the domain value has no store set up.
            return new Ssl(ssl.trustAll(), ssl.verifyHostname(), Trust.fromDomain(ssl.trustStore()), Key.fromDomain(ssl.keyStore()));
        }

        /**
         * A missing nested store becomes TrustStore.none() or KeyStore.none() rather than null, so
         * domain code never sees a null store.
         */
        public SslOptions toDomain() {
            return new SslOptions(trustAll, verifyHostname,
                    trustStore == null ? TrustStore.none() : trustStore.toDomain(),
                    keyStore == null ? KeyStore.none() : keyStore.toDomain());
        }
    }

    public record Trust(@Nullable String type, @Nullable String path, @Nullable String content, @Nullable String password) {
        public static Trust fromDomain(TrustStore trustStore) {
            return new Trust(trustStore.type().name(), trustStore.path(), trustStore.content(), trustStore.password());
        }

        public TrustStore toDomain() {
            // A stored type of "NONE" and a null type both give TrustStoreType.NONE; any other
            // text must be an exact constant name, or valueOf throws.
            return new TrustStore(type == null ? TrustStore.TrustStoreType.NONE : TrustStore.TrustStoreType.valueOf(type), path, content, password);
        }
    }

    public record Key(@Nullable String type, @Nullable String path, @Nullable String content, @Nullable String password,
               @Nullable String keyPassword, @Nullable String certPath, @Nullable String certContent,
               @Nullable String keyPath, @Nullable String keyContent) {
        public static Key fromDomain(KeyStore keyStore) {
            return new Key(keyStore.type().name(), keyStore.path(), keyStore.content(), keyStore.password(),
                    keyStore.keyPassword(), keyStore.certPath(), keyStore.certContent(), keyStore.keyPath(),
                    keyStore.keyContent());
        }

        /**
         * Same fallback as Trust: a null type gives KeyStoreType.NONE, while the path, content and
         * password fields pass through unchanged.
         */
        public KeyStore toDomain() {
            return new KeyStore(type == null ? KeyStore.KeyStoreType.NONE : KeyStore.KeyStoreType.valueOf(type), path,
                    content, password, keyPassword, certPath, certContent, keyPath, keyContent);
        }
    }
}
