/*
 * Besides the request settings (URL, method, headers, body and an optional Jolt specification),
 * the record carries the outcome of the last poll: when it ran, its status, and the error text.
 * The url, method and cron schedule may each be null. The client, proxy and SSL options are not
 * marked nullable.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.time.Instant;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** How a deployable's properties are fetched from a remote URL on a cron schedule, with the last poll's outcome. */
public record DynamicPropertyProviderConfig(
    boolean enabled,
    @Nullable String url,
    @Nullable HttpMethod method,
    List<Header> headers,
    @Nullable String body,
    @Nullable String cronSchedule,
    @Nullable String joltSpecification,
    HttpClientOptions httpClientOptions,
    ProxyOptions proxy,
    SslOptions ssl,
    @Nullable Instant lastRunAt,
    @Nullable PollStatus lastStatus,
    @Nullable String lastError
) {
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        PATCH,
        DELETE,
        HEAD,
        OPTIONS,
    }

    /**
     * Status of the last poll. lastError is the companion text for a FAILURE.
     */
    public enum PollStatus {
        SUCCESS,
        FAILURE,
    }

    public record Header(String name, String value) {}
}
