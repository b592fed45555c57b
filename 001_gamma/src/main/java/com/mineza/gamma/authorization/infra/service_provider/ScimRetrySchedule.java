package com.mineza.gamma.authorization.infra.service_provider;

import io.gravitee.common.utils.TimeProvider;

import java.io.IOException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpHeaders;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import javax.net.ssl.SSLException;

/**
 * Resilience policy for outbound SCIM calls: bounded exponential backoff
 * with jitter for transient failures ({@code 429} and {@code 502/503/504},
 * connect timeouts and other I/O failures).
 *
 * <p>What is deliberately <em>not</em> retried:</p>
 * <ul>
 * <li><b>{@code HttpTimeoutException}</b> — a read timeout means the target
 * may have applied the mutation. Only a {@code connect} timeout is retried,
 * since that guarantees nothing reached the server.</li>
 * <li><b>Permanent network failures</b> ({@code UnknownHostException},
 * {@code SSLException}, {@code UnresolvedAddressException}).</li>
 * </ul>
 */
public final class ScimRetrySchedule {

    /** Waits between attempts; replaceable so the waits can be observed. */
    @FunctionalInterface
    interface Sleeper {
        void sleep(Duration duration) throws InterruptedException;
    }

    private static final Set<Integer> RETRYABLE_STATUSES = Set.of(429, 502, 503, 504);

    private final int maxAttempts;
    private final Duration initialBackoff;
    private final Duration maxBackoff;
    private final Sleeper sleeper;
    private final DoubleSupplier jitter;

    public ScimRetrySchedule(int maxAttempts, Duration initialBackoff, Duration maxBackoff) {
        this(maxAttempts, initialBackoff, maxBackoff, Thread::sleep, ScimRetrySchedule::equalJitter);
    }

    ScimRetrySchedule(
        int maxAttempts,
        Duration initialBackoff,
        Duration maxBackoff,
        Sleeper sleeper,
        DoubleSupplier jitter
    ) {
        // Clamped so a zero or negative count still allows one attempt.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.initialBackoff = initialBackoff;
        this.maxBackoff = maxBackoff;
        this.sleeper = sleeper;
        this.jitter = jitter;
    }

    /**
     * "Equal jitter": keep half the computed delay, randomize the other half.
     */
    private static double equalJitter() {
        // Returns a value in [0.5, 1.0), so each wait falls between half of the computed delay and
        // the full delay.
        return ThreadLocalRandom.current().nextDouble(0.5d, 1.0d);
    }

    static boolean isRetryableStatus(int status) {
        return RETRYABLE_STATUSES.contains(status);
    }

    static boolean isRetryableFailure(Throwable cause) {
        // Must come before the HttpTimeoutException check, because HttpConnectTimeoutException is
        // a subclass of it and would otherwise be refused.
        if (cause instanceof HttpConnectTimeoutException) {
            return true;
        }
        // Must come before the IOException check, because HttpTimeoutException is itself an
        // IOException.
        if (cause instanceof HttpTimeoutException) {
            return false; // may have applied: not idempotent-safe
        }
        return cause instanceof IOException && !isPermanent(cause);
    }

    private static boolean isPermanent(Throwable failure) {
        // Walks the whole cause chain, so a wrapped SSLException or UnknownHostException still
        // counts as permanent. UnresolvedAddressException is not an IOException, so it only
        // matters when it appears as a cause.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (
                cause instanceof SSLException
                    || cause instanceof UnknownHostException
                    || cause instanceof UnresolvedAddressException
            ) {
                return true;
            }
        }
        return false;
    }

    int maxAttempts() {
        return maxAttempts;
    }

    Duration maxBackoff() {
        return maxBackoff;
    }

    /**
     * Backoff to wait after the {@code attempt}-th failed attempt (1-based).
     */
    Duration backoff(int attempt) {
        // The first attempt gives 2^0 = 1, and attempt values below 1 are treated as 1. For
        // example, with 200 ms initial and a 5 s cap, attempt 4 gives 200 × 8 = 1600 ms, which
        // jitter turns into 800–1600 ms.
        double doublings = Math.pow(2d, Math.max(0, attempt - 1));
        // Computed as a double so large attempt numbers do not overflow a long. The product can
        // reach Infinity, and the min on the next line caps it.
        double uncapped = initialBackoff.toNanos() * doublings;
        double capped = Math.min(uncapped, maxBackoff.toNanos());
        Duration wait = Duration.ofNanos((long) (capped * jitter.getAsDouble()));
        return wait.isNegative() ? Duration.ZERO : wait;
    }

    void sleep(Duration duration) throws InterruptedException {
        sleeper.sleep(duration);
    }

    /**
     * Parses {@code Retry-After}, either delta seconds or an HTTP date.
     * A past date means "retry immediately".
     */
    static Optional<Duration> retryAfter(HttpHeaders headers) {
        // HttpHeaders looks up names case-insensitively, so "Retry-After" also matches.
        return headers.firstValue("retry-after").flatMap(ScimRetrySchedule::parseRetryAfter);
    }

    static Optional<Duration> parseRetryAfter(String value) {
        String trimmed = value.trim();
        try {
            // Delta seconds, for example "120" gives 120 s. A negative number is clamped to zero.
            return Optional.of(atLeastZero(Duration.ofSeconds(Long.parseLong(trimmed))));
        } catch (NumberFormatException asNumber) {
            try {
                // HTTP-date in RFC 1123 form. Anything that is neither a number nor this form
                // yields empty.
                Instant when = ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                return Optional.of(atLeastZero(Duration.between(TimeProvider.instantNow(), when)));
            } catch (DateTimeParseException asDate) {
                return Optional.empty();
            }
        }
    }

    private static Duration atLeastZero(Duration duration) {
        return duration.isNegative() ? Duration.ZERO : duration;
    }
}
