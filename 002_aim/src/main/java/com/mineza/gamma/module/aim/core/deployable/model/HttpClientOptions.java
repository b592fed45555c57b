/*
 * HTTP client settings, with a factory for the default values.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

/** HTTP client settings of a dynamic property provider (durations in milliseconds). */
public record HttpClientOptions(
    long connectTimeout,
    long readTimeout,
    long idleTimeout,
    long keepAliveTimeout,
    boolean keepAlive,
    boolean pipelining,
    int maxConcurrentConnections,
    int maxWaitQueueSize,
    long maxConnectionLifetime,
    boolean useCompression,
    boolean propagateClientAcceptEncoding,
    boolean followRedirects
) {
    public static HttpClientOptions defaults() {
        // Defaults: connect 3000, read 10000, idle 60000 and keep-alive 30000 ms, keep-alive on,
        // compression on, and 100 connections. Wait queue size and connection lifetime are -1.
        return new HttpClientOptions(3000, 10000, 60000, 30000, true, false, 100, -1, -1, true, false, false);
    }
}
