/*
 * Sends one HTTP request for dynamic properties through Vert.x and hands back status, Location,
 * content type and body to a blocking caller. send builds a fresh client from the connection
 * options, adding TLS for https and a proxy taken from explicit settings or the JVM default
 * selector. It then chains the connection, the header and body send, and a size-bounded body read
 * on one future. The calling thread waits in await until that chain settles or a deadline passes,
 * and the client is closed after the wait whether it succeeds or fails.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DynamicPropertyHttpClient;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.PoolOptions;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.net.ProxyOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Optional;

import org.springframework.stereotype.Component;

/// Port-backed implementation of the dynamic-properties HTTP client that uses the Vert.x HTTP client.
@Component
public class VertxHttpDynamicPropertyClient implements DynamicPropertyHttpClient {

    /**
     * Cap on the body bytes gathered chunk by chunk in readBoundedBody; 1024 * 1024 is 1,048,576
     * bytes, and going over it by even one byte fails the read.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    /**
     * Added on top of connect plus read timeout, giving the Vert.x connect and request timeouts
     * room to fire before the blocking wait gives up.
     */
    private static final Duration BRIDGE_TIMEOUT_MARGIN = Duration.ofSeconds(5);

    /**
     * Each send creates and closes its own HTTP client on this instance instead of keeping one.
     */
    private final Vertx vertx;

    public VertxHttpDynamicPropertyClient(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public RemoteHttpResponse send(URI uri, Request request, ConnectionOptions connectionOptions) throws IOException, InterruptedException {
        var options = connectionOptions.httpClientOptions();
        var clientOptions = toVertxHttpClientOptions(options);
        // TLS options apply only to https URIs; Vert.x 4.5 takes them on the client.
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            toSslOptions(clientOptions.setSsl(true), connectionOptions.ssl());
        }
        var vertxClient = vertx.createHttpClient(clientOptions, toVertxPoolOptions(options));
        // Deadline for the blocking wait: connectTimeout 2000 ms and readTimeout 3000 ms give 5000
        // ms plus the 5 s margin, so await gives up after 10 s.
        var bridgeTimeout = java.time.Duration.ofMillis(options.connectTimeout() + options.readTimeout())
                .plus(BRIDGE_TIMEOUT_MARGIN);
        try {
            // The body is read only once the response head arrives; a failure at any stage skips
            // the later stages and surfaces from await.
            var result = vertxClient
                    .request(toRequestOptions(uri, request, connectionOptions))
                    .compose(req -> sendWithHeaders(req, request))
                    .compose(response -> readBoundedBody(response)
                            .map(body -> toRemoteHttpResponse(response, body)));
            return await(result, bridgeTimeout);
        } finally {
            // Runs even when await throws, timeouts included, so the per-call client and its
            // connections are released.
            vertxClient.close();
        }
    }

    /**
     * A missing Location gives an empty Optional and a missing Content-Type falls back to
     * application/json; the length is the count of bytes actually buffered, not any Content-Length
     * header.
     */
    private static RemoteHttpResponse toRemoteHttpResponse(HttpClientResponse response, Buffer body) {
        return new RemoteHttpResponse(
                response.statusCode(),
                Optional.ofNullable(response.getHeader("location")),
                body.length(),
                Optional.ofNullable(response.getHeader("content-type")).orElse("application/json"),
                new ByteArrayInputStream(body.getBytes()));
    }

    private static Future<HttpClientResponse> sendWithHeaders(HttpClientRequest vertxRequest, Request request) {
        // Case-insensitive keys make a caller header such as accept replace the default Accept
        // instead of sending both; caller headers are put after the defaults, so they win.
        var headers = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "gravitee-aim-dynamic-properties");
        request.headers().forEach(h -> headers.put(h.name(), h.value()));
        headers.forEach(vertxRequest::putHeader);

        // With a body present the body overload of send is used, otherwise the empty one.
        return request.body()
                .map(vertxRequest::send)
                .orElseGet(vertxRequest::send);
    }

    /**
     * The promise is settled by tryComplete or tryFail, so the first outcome is final and a later
     * end or error after a size failure is ignored.
     */
    private static Future<Buffer> readBoundedBody(HttpClientResponse response) {
        Promise<Buffer> promise = Promise.promise();
        var buffer = Buffer.buffer();
        // One-element array lets the chunk handler update the running total.
        long[] total = {0L};
        response.handler(chunk -> {
            total[0] += chunk.length();
            if (total[0] > MAX_RESPONSE_BYTES) {
                // For example chunks of 600,000 and 500,000 bytes total 1,100,000, which exceeds
                // the cap on the second chunk; only the call that actually fails the promise
                // resets the request, and later chunks just return unbuffered.
                if (promise.tryFail(new IOException("Dynamic property response must be <= " + MAX_RESPONSE_BYTES + " bytes"))) {
                    response.request().reset();
                }
                return;
            }
            buffer.appendBuffer(chunk);
        });
        response.endHandler(v -> promise.tryComplete(buffer));
        response.exceptionHandler(promise::tryFail);
        return promise.future();
    }

    /**
     * Redirects are not followed, so a 3xx comes back as is with its Location, and readTimeout in
     * milliseconds bounds the request.
     */
    private static RequestOptions toRequestOptions(URI uri, Request request, ConnectionOptions connectionOptions) {
        var options = new RequestOptions()
                .setMethod(HttpMethod.valueOf(request.method()))
                .setAbsoluteURI(uri.toString())
                .setFollowRedirects(false)
                .setTimeout(connectionOptions.httpClientOptions().readTimeout());
        var proxyOptions = toProxyOptions(uri, connectionOptions.proxy());
        if (proxyOptions != null) {
            options.setProxyOptions(proxyOptions);
        }
        // SSL is set here as well as on the client options so the request to an https URI uses TLS
        // with the configured trust and key material.
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            options.setSsl(true);
        }
        return options;
    }

    /**
     * Timeouts are narrowed to int by cast; the idle timeout is read as milliseconds, while
     * keepAliveTimeout is divided by 1000 for seconds, so 30000 becomes 30.
     */
    private static io.vertx.core.http.HttpClientOptions toVertxHttpClientOptions(HttpClientOptions core) {
        return new io.vertx.core.http.HttpClientOptions()
                .setConnectTimeout((int) core.connectTimeout())
                .setIdleTimeoutUnit(java.util.concurrent.TimeUnit.MILLISECONDS)
                .setIdleTimeout((int) core.idleTimeout())
                .setKeepAlive(core.keepAlive())
                .setKeepAliveTimeout((int) (core.keepAliveTimeout() / 1000))
                .setPipelining(core.pipelining())
                .setDecompressionSupported(core.useCompression())
                .setMaxRedirects(0);
    }

    private static PoolOptions toVertxPoolOptions(HttpClientOptions core) {
        return new PoolOptions()
                .setHttp1MaxSize(core.maxConcurrentConnections())
                // A client serves one request, so a connection lifetime has nothing to bound (Vert.x 4.5 has none).
                .setMaxWaitQueueSize(core.maxWaitQueueSize());
    }

    /**
     * Null means no proxy and the request goes direct; the system proxy setting takes precedence
     * over the explicit host, port and type.
     */
    private static ProxyOptions toProxyOptions(URI uri, ConnectionOptions.Proxy proxy) {
        if (!proxy.enabled()) {
            return null;
        }
        if (proxy.useSystemProxy()) {
            return systemProxyOptions(uri);
        }
        var options = new ProxyOptions()
                .setHost(proxy.host())
                .setPort(proxy.port())
                .setType(toVertxProxyType(proxy.type()));
        // Credentials are set only when present.
        if (proxy.username() != null) options.setUsername(proxy.username());
        if (proxy.password() != null) options.setPassword(proxy.password());
        return options;
    }

    /**
     * Takes the first non-direct proxy with a socket address from the JVM default selector; SOCKS
     * maps to SOCKS5, anything else to HTTP, and null means the request goes direct.
     */
    private static ProxyOptions systemProxyOptions(URI uri) {
        for (java.net.Proxy candidate : java.net.ProxySelector.getDefault().select(uri)) {
            if (candidate.type() != java.net.Proxy.Type.DIRECT
                    && candidate.address() instanceof InetSocketAddress address) {
                io.vertx.core.net.ProxyType type = candidate.type() == java.net.Proxy.Type.SOCKS
                        ? io.vertx.core.net.ProxyType.SOCKS5
                        : io.vertx.core.net.ProxyType.HTTP;
                return new ProxyOptions()
                        .setHost(address.getHostString())
                        .setPort(address.getPort())
                        .setType(type);
            }
        }
        return null;
    }

    /**
     * Matching is case-sensitive, and any other name, HTTP included, gives an HTTP proxy.
     */
    private static io.vertx.core.net.ProxyType toVertxProxyType(String type) {
        return switch (type) {
            case "SOCKS4" -> io.vertx.core.net.ProxyType.SOCKS4;
            case "SOCKS5" -> io.vertx.core.net.ProxyType.SOCKS5;
            default -> io.vertx.core.net.ProxyType.HTTP;
        };
    }

    /**
     * trustAll replaces any configured trust store, the key store is applied either way, and
     * hostname checking is turned off only when verifyHostname is false.
     */
    private static io.vertx.core.http.HttpClientOptions toSslOptions(io.vertx.core.http.HttpClientOptions options, ConnectionOptions.Ssl ssl) {
        if (ssl.trustAll()) {
            options.setTrustAll(true);
        } else {
            var trustOptions = toTrustOptions(ssl.trustStore());
            if (trustOptions != null) {
                options.setTrustOptions(trustOptions);
            }
        }
        var keyCertOptions = toKeyCertOptions(ssl.keyStore());
        if (keyCertOptions != null) {
            options.setKeyCertOptions(keyCertOptions);
        }
        if (!ssl.verifyHostname()) {
            options.setVerifyHost(false);
        }
        return options;
    }

    /**
     * Types other than JKS, PKCS12 and PEM give null, so no trust options are set and the client
     * keeps its default trust.
     */
    private static io.vertx.core.net.TrustOptions toTrustOptions(ConnectionOptions.TrustStore trustStore) {
        return switch (trustStore.type()) {
            case "JKS" -> applyPathOrContent(new io.vertx.core.net.JksOptions(), trustStore.path(), trustStore.content(), trustStore.password());
            case "PKCS12" -> applyPathOrContent(new io.vertx.core.net.PfxOptions(), trustStore.path(), trustStore.content(), trustStore.password());
            // PEM certificates from a path and from inline text are both added when both are
            // given.
            case "PEM" -> {
                var pem = new io.vertx.core.net.PemTrustOptions();
                if (trustStore.path() != null) {
                    pem.addCertPath(trustStore.path());
                }
                if (trustStore.content() != null) {
                    pem.addCertValue(Buffer.buffer(trustStore.content()));
                }
                yield pem;
            }
            default -> null;
        };
    }

    /**
     * Same type dispatch as toTrustOptions, but PEM takes the certificate and the private key
     * separately, each from a path, inline text or both.
     */
    private static io.vertx.core.net.KeyCertOptions toKeyCertOptions(ConnectionOptions.KeyStore keyStore) {
        return switch (keyStore.type()) {
            case "JKS" -> applyPathOrContent(new io.vertx.core.net.JksOptions(), keyStore.path(), keyStore.content(), keyStore.password());
            case "PKCS12" -> applyPathOrContent(new io.vertx.core.net.PfxOptions(), keyStore.path(), keyStore.content(), keyStore.password());
            case "PEM" -> {
                var pem = new io.vertx.core.net.PemKeyCertOptions();
                if (keyStore.certPath() != null) {
                    pem.setCertPath(keyStore.certPath());
                }
                if (keyStore.certContent() != null) {
                    pem.setCertValue(Buffer.buffer(keyStore.certContent()));
                }
                if (keyStore.keyPath() != null) {
                    pem.setKeyPath(keyStore.keyPath());
                }
                if (keyStore.keyContent() != null) {
                    pem.setKeyValue(Buffer.buffer(keyStore.keyContent()));
                }
                yield pem;
            }
            default -> null;
        };
    }

    /**
     * Path, content and password are each applied only when non-null, so a store can be given by
     * path, by content or both.
     */
    private static io.vertx.core.net.KeyStoreOptionsBase applyPathOrContent(io.vertx.core.net.KeyStoreOptionsBase options,
                                                                           String path, String content, String password) {
        if (path != null) {
            options.setPath(path);
        }
        if (content != null) {
            // Inline JKS and PKCS12 content is base64 text decoded to the raw store bytes; text
            // that is not valid base64 makes the decoder throw IllegalArgumentException.
            options.setValue(Buffer.buffer(java.util.Base64.getDecoder().decode(content)));
        }
        if (password != null) {
            options.setPassword(password);
        }
        return options;
    }

    /**
     * A timeout becomes an IOException, IOException and runtime causes are rethrown unchanged,
     * other causes are wrapped, and InterruptedException from get passes through.
     */
    private static <T> T await(Future<T> future, java.time.Duration timeout)
            throws IOException, InterruptedException {
        try {
            return future.toCompletionStage().toCompletableFuture().get(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new IOException("Dynamic property poll request timed out after " + timeout, e);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException ioe) throw ioe;
            if (cause instanceof RuntimeException re) throw re;
            throw new IOException("Dynamic property poll request failed", cause);
        }
    }
}
