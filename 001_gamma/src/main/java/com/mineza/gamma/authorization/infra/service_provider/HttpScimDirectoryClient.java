package com.mineza.gamma.authorization.infra.service_provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.core.scim.exception.ScimCursorRejectedException;
import com.mineza.gamma.authorization.core.scim.exception.ScimDirectoryException;
import com.mineza.gamma.authorization.core.scim.exception.ScimFilterRejectedException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDirectoryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimRetryGuard;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimTokenSource;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

/**
 * The service provider's wire to a remote SCIM 2.0 directory over HTTP.
 *
 * <p>It reads one page of a collection at a time; the callers drive the paging.
 *
 * <p>The base URL is an outbound call to a URL an admin writes, so the local- and private-address
 * guard applies before any session is opened.
 *
 * <p>A client_credentials access token is resolved for every request (it can expire mid-run) and is
 * never captured in any error: authentication problems say "HTTP 401", not what was sent.
 */
public class HttpScimDirectoryClient implements ScimDirectoryClient {

    /**
     * Used both as each request's timeout and as the basis of the outer wait, which adds one
     * second.
     */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final boolean allowLocalAddress;
    private final boolean allowPrivateAddress;

    /** Max time one HTTP exchange may take end to end, including its body. */
    private final Duration timeout;

    private final ScimRetrySchedule schedule;
    private final ScimTokenSource tokenSource;

    public HttpScimDirectoryClient(
        boolean allowLocalAddress,
        boolean allowPrivateAddress,
        Duration timeout,
        ScimRetrySchedule schedule,
        ScimTokenSource tokenSource
    ) {
        this.allowLocalAddress = allowLocalAddress;
        this.allowPrivateAddress = allowPrivateAddress;
        this.timeout = timeout;
        this.schedule = schedule;
        this.tokenSource = tokenSource;
    }

    @Override
    public ScimDirectoryClient.Session openSession(
        String baseUrl,
        ScimCredential credential,
        ScimRetryGuard guard
    ) {
        // Each check in turn runs before the next, and all of them run before any HTTP client
        // exists. These are URL shape, credential, and address guard, so a refused directory is
        // never contacted.
        String base = ScimConnection.normalizeBaseUrl(baseUrl);

        URI probeUri;
        try {
            probeUri = URI.create(base + "/Users");
        } catch (IllegalArgumentException e) {
            throw new ScimDirectoryException(ScimHttp.notAValidUrl(baseUrl), e);
        }
        // URI.create accepts relative or host-less forms. Such a base cannot be called, so it is
        // rejected as not a URL.
        if (probeUri.getScheme() == null || probeUri.getHost() == null) {
            throw new ScimDirectoryException(ScimHttp.notAValidUrl(baseUrl));
        }

        // A credential that cannot be sent fails here rather than being sent.
        String credentialRefusal = ScimAuthHeader.refusal(credential);
        if (credentialRefusal != null) {
            throw new ScimDirectoryException(credentialRefusal);
        }

        String refusal = ScimHttp.addressRefusal(probeUri.getHost(), allowLocalAddress, allowPrivateAddress);
        if (refusal != null) {
            throw new ScimDirectoryException(refusal);
        }

        // The client is built only after every refusal check has passed.
        HttpClient httpClient = ScimHttpClientFactory.create(timeout);
        return new HttpSession(httpClient, base, credential, tokenSource, timeout, schedule, guard);
    }

    /**
     * One directory, one HTTP client — held open across the run's GETs (users then groups, every page).
     */
    private static final class HttpSession implements ScimDirectoryClient.Session {

        private final HttpClient httpClient;
        private final String base;
        private final ScimCredential credential;
        private final ScimTokenSource tokenSource;

        /** The auth header every page sends, built once for the run; {@code null} when a token endpoint is needed. */
        private final @Nullable ScimAuthHeader staticHeader;

        private final Duration timeout;
        private final ScimRetrySchedule schedule;
        private final ScimRetryGuard guard;

        /** True once the access token has been re-fetched for the current page; reset on success. */
        private boolean reauthenticated;

        private HttpSession(
            HttpClient httpClient,
            String base,
            ScimCredential credential,
            ScimTokenSource tokenSource,
            Duration timeout,
            ScimRetrySchedule schedule,
            ScimRetryGuard guard
        ) {
            this.httpClient = httpClient;
            this.base = base;
            this.credential = credential;
            this.tokenSource = tokenSource;
            // A token-endpoint credential mints a token that may be refreshed mid-run, so it is
            // resolved per request; a static credential's header is fixed for the run.
            this.staticHeader = credential.type().needsTokenEndpoint() ? null : ScimAuthHeader.of(credential);
            this.timeout = timeout;
            this.schedule = schedule;
            this.guard = guard;
        }

        @Override
        public ScimResourcePage fetchUsers(ScimPageQuery query) {
            return fetch("/Users", query);
        }

        @Override
        public ScimResourcePage fetchGroups(ScimPageQuery query) {
            return fetch("/Groups", query);
        }

        /**
         * One page, retried through transient failures and re-authenticated once on a
         * rejected minted token.
         */
        private ScimResourcePage fetch(String resource, ScimPageQuery query) {
            // Names the call for error messages by position only. The cursor and filter values
            // never appear in them.
            String call = "GET " + resource + (query.isCursor() ? "?cursor" : "?startIndex=" + query.startIndex());
            int attempt = 1;
            while (true) {
                Attempt answer = attempt(call, resource, query);
                if (answer.page() != null) {
                    // Cleared on success so that a later page may re-fetch its token once again.
                    reauthenticated = false;
                    return answer.page();
                }
                ScimDirectoryException failure = answer.failure();
                // The re-fetch check runs before the retryable check because a 401 or 403 comes
                // back fatal, and a rejected minted token must get its one fresh try. It neither
                // sleeps nor counts as an attempt.
                if (refetchedTheToken(failure)) {
                    continue;
                }
                if (!answer.retryable()) {
                    throw failure;
                }
                // Counts only real exchanges. With maxAttempts 3, the third retryable failure
                // throws, and the message says "on each of 3 attempts".
                if (attempt >= schedule.maxAttempts()) {
                    throw new ScimDirectoryException(
                        failure.getMessage() + ", on each of " + attempt + " attempts",
                        failure.status(),
                        failure.getCause()
                    );
                }
                // A Retry-After from the directory takes precedence over the schedule's own
                // backoff.
                Duration wait = answer.retryAfter() != null ? answer.retryAfter() : schedule.backoff(attempt);
                // The cause is dropped here. The message carries both the requested wait and the
                // limit in seconds.
                if (wait.compareTo(schedule.maxBackoff()) > 0) {
                    // A wait longer than one wait may take ends the call instead of sleeping.
                    throw new ScimDirectoryException(
                        failure.getMessage() +
                        ", and asked to be left alone for " +
                        wait.toSeconds() +
                        " seconds — longer than the " +
                        schedule.maxBackoff().toSeconds() +
                        " seconds one wait may take",
                        failure.status(),
                        null
                    );
                }
                // Passes the sleep plus one full exchange timeout, the longest this retry can add
                // before its outcome is known. With a 4 s wait and the 30 s default, that is 34 s.
                guard.beforeRetry(wait.plus(timeout), failure.getMessage());
                try {
                    schedule.sleep(wait);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before converting the exception to an unchecked
                    // failure.
                    Thread.currentThread().interrupt();
                    throw new ScimDirectoryException(call + " was interrupted", e);
                }
                attempt++;
            }
        }

        private static boolean isRetryable(ScimDirectoryException failure) {
            Integer status = failure.status();
            return status != null
                ? ScimRetrySchedule.isRetryableStatus(status)
                : failure.getCause() != null && ScimRetrySchedule.isRetryableFailure(failure.getCause());
        }

        /**
         * Evicts a minted token the directory rejected, once, so the next attempt fetches a fresh one.
         * Does not sleep.
         */
        private boolean refetchedTheToken(ScimDirectoryException failure) {
            boolean rejected = Integer.valueOf(401).equals(failure.status()) || Integer.valueOf(403).equals(failure.status());
            // Only a minted token is evicted, and only once per page, because the flag is cleared
            // only on success. A second rejection on the same page, or any rejection of a static
            // credential, ends the fetch.
            if (staticHeader == null && !reauthenticated && rejected) {
                reauthenticated = true;
                tokenSource.evict(credential);
                return true;
            }
            return false;
        }

        /**
         * The auth header this request sends.
         * <p>
         * The fixed header for a static credential; a bearer header from the token source otherwise —
         * the token is fetched (or reused) per request, so it can expire mid-fetch.
         */
        private ScimAuthHeader authHeader() {
            return staticHeader != null ? staticHeader : ScimAuthHeader.bearer(tokenSource.accessToken(credential));
        }

        private HttpRequest buildRequest(String resource, ScimPageQuery query) {
            // Resolved outside the try, so an IllegalArgumentException from the token source is
            // not reported as an invalid URL.
            ScimAuthHeader authHeader = authHeader();
            try {
                StringBuilder queryString = new StringBuilder();
                if (query.isCursor()) {
                    // The cursor is the directory's own token, opaque to us: encode, never parse.
                    queryString.append("cursor=").append(URLEncoder.encode(query.cursor(), StandardCharsets.UTF_8));
                } else {
                    queryString.append("startIndex=").append(query.startIndex());
                }
                // The page size is sent in both index and cursor mode.
                queryString.append("&count=").append(query.count());
                if (query.idsOnly()) {
                    // Asks the directory to return only the id attribute of each resource.
                    queryString.append("&attributes=id");
                }
                if (query.filter() != null) {
                    queryString.append("&filter=").append(URLEncoder.encode(query.filter(), StandardCharsets.UTF_8));
                }
                return HttpRequest.newBuilder(URI.create(base + resource + "?" + queryString))
                    .header(authHeader.name(), authHeader.value())
                    .header("Accept", "application/scim+json, application/json;q=0.9")
                    .timeout(timeout)
                    .GET()
                    .build();
            } catch (IllegalArgumentException e) {
                throw new ScimDirectoryException(ScimHttp.notAValidUrl(base), e);
            }
        }

        /**
         * One exchange, its body buffered up to a byte cap.
         */
        private Attempt attempt(String call, String resource, ScimPageQuery query) {
            HttpRequest request;
            try {
                // The token is resolved here on every attempt, so an attempt after an eviction
                // mints a fresh one.
                request = buildRequest(resource, query);
            } catch (ScimDirectoryException tokenFailure) {
                // A token fetch that fails transiently is retried like any exchange.
                if (!isRetryable(tokenFailure)) {
                    throw tokenFailure;
                }
                // A retryable token failure carries no Retry-After, so its wait comes from the
                // schedule.
                return Attempt.retryable(tokenFailure, null);
            }
            ScimHttp.CappedSink sink = new ScimHttp.CappedSink();
            // Bounded in bytes, not just in time: a directory that never stops talking would
            // otherwise stream until it ran out of memory.
            CompletableFuture<HttpResponse<Void>> exchange = httpClient.sendAsync(
                request,
                ScimHttp.cappedBody(sink, ScimHttp.PAGE_MAX_BODY_BYTES)
            );
            HttpResponse<Void> response;
            try {
                // Waits one second past the request's own timeout, so the client's timeout
                // normally fires first and is classified by its cause. This wait is only a
                // backstop. With 30 s, it gives up at 31 s and is not retried.
                response = exchange.get(timeout.plus(EXCHANGE_GRACE).toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                exchange.cancel(true);
                return Attempt.fatal(new ScimDirectoryException(call + " did not answer within " + timeout.toSeconds() + " seconds", e));
            } catch (ExecutionException e) {
                // The cause is unwrapped so classification sees the transport error itself rather
                // than the executor's wrapper.
                return Attempt.fatalOrRetryable(call, e.getCause());
            } catch (InterruptedException e) {
                exchange.cancel(true);
                // Restores the interrupt flag so that callers up the stack still see it.
                Thread.currentThread().interrupt();
                return Attempt.fatal(new ScimDirectoryException(call + " was interrupted", e));
            }
            int status = response.statusCode();
            if (status == 401 || status == 403) {
                // Never retried on backoff; only a minted token gets re-fetched once.
                return Attempt.fatal(new ScimDirectoryException("the directory rejected the credential (HTTP " + status + ")", status, null));
            }
            // Only a cursor request's 400 is inspected. A 400 whose body names no cursor or count
            // refusal falls through to the filter and status handling below.
            if (status == 400 && query.isCursor()) {
                String scimType = cursorRefusal(sink.text());
                if (scimType != null) {
                    // Retrying would replay the cursor that was rejected: the walk has to start again.
                    return Attempt.fatal(new ScimCursorRejectedException(call, scimType, query.count()));
                }
            }
            // Runs after the cursor check, so a cursor query with a filter that gets a 400 with a
            // cursor scimType restarts the walk rather than reporting the filter.
            if (query.filter() != null && (status == 400 || status == 501)) {
                // Refused and never retried: the filter is deterministic, and a directory without
                // it must not be mistaken for a broken one.
                return Attempt.fatal(new ScimFilterRejectedException(status));
            }
            // Anything from 300 up counts as a failure, so only a 2xx reaches the parser.
            if (status >= 300) {
                ScimDirectoryException failure = new ScimDirectoryException(describeStatus(call, status), status, null);
                if (!ScimRetrySchedule.isRetryableStatus(status)) {
                    return Attempt.fatal(failure);
                }
                // The Retry-After header is read only for statuses the schedule retries.
                return Attempt.retryable(failure, ScimRetrySchedule.retryAfter(response.headers()).orElse(null));
            }
            // Checked only on the success branch: a 200 cut off mid-document would otherwise
            // reach the parser as a half-written list.
            if (sink.truncated()) {
                return Attempt.fatal(new ScimDirectoryException(call + " answered more than 33554432 bytes"));
            }
            return Attempt.answered(parse(sink.text(), query));
        }

        /**
         * Names a cursor the directory refused: the {@code scimType} of the 400, or
         * {@code null} when it is not a cursor or count refusal.
         */
        private static @Nullable String cursorRefusal(String body) {
            String scimType;
            try {
                // An unparseable body or a missing scimType yields null, which sends the 400 down
                // the ordinary paths.
                scimType = MAPPER.readTree(body).path("scimType").asText(null);
            } catch (IOException e) {
                return null;
            }
            return "invalidCursor".equals(scimType) || "expiredCursor".equals(scimType) || "invalidCount".equals(scimType)
                ? scimType
                : null;
        }

        /** A plain non-2xx, named without pretending to know what it means. */
        private static String describeStatus(String call, int status) {
            // A 429 is named as rate limiting. Every other status is reported only by its number.
            return status == 429
                ? call + " — the directory is rate limiting this run (HTTP 429)"
                : call + " — the directory answered HTTP " + status;
        }

        @Override
        public void close() {
            httpClient.close();
        }

        private static ScimResourcePage parse(String body, ScimPageQuery query) {
            JsonNode root;
            try {
                root = MAPPER.readTree(body);
            } catch (IOException e) {
                throw new ScimDirectoryException("the response is not JSON — is this a SCIM 2.0 base URL?", e);
            }
            if (!ScimHttp.isListResponse(root)) {
                throw new ScimDirectoryException("the response is not a SCIM list response — is this a SCIM 2.0 base URL?");
            }
            JsonNode total = root.get("totalResults");
            // A missing or non-numeric totalResults is tolerated only when paging by cursor. Index
            // paging needs it to know where the collection ends.
            Long totalResults = total != null && total.isNumber() ? total.asLong() : null;
            if (totalResults == null && !query.isCursor()) {
                throw new ScimDirectoryException("the response carries no SCIM totalResults — is this a SCIM 2.0 base URL?");
            }
            List<JsonNode> resources = new ArrayList<>();
            JsonNode listed = root.get("Resources");
            // A missing or non-array Resources is read as an empty page, not as an error.
            if (listed != null && listed.isArray()) {
                listed.forEach(resources::add);
            }
            // The page's own startIndex and itemsPerPage win. If they are absent or non-numeric,
            // the query's values stand in.
            return new ScimResourcePage(
                resources,
                totalResults,
                intOr(root.get("startIndex"), query.startIndex()),
                intOr(root.get("itemsPerPage"), query.count()),
                nextCursor(root)
            );
        }

        /**
         * The opaque cursor a page offers to walk onward, or {@code null} when it offers none.
         * {@code null} means the walk is done, so a present-but-invalid value is an error rather
         * than an end.
         */
        private static @Nullable String nextCursor(JsonNode root) {
            JsonNode next = root.get("nextCursor");
            if (next == null || next.isNull()) {
                return null;
            }
            // A non-text or blank nextCursor throws, because treating it as null would end the
            // walk early.
            if (!next.isTextual() || next.asText().isBlank()) {
                throw new ScimDirectoryException("the directory sent a nextCursor that is not a cursor: " + next);
            }
            return next.asText();
        }

        private static int intOr(JsonNode node, int fallback) {
            return node != null && node.isNumber() ? node.asInt() : fallback;
        }
    }

    private record Attempt(
        @Nullable ScimResourcePage page,
        @Nullable ScimDirectoryException failure,
        boolean retryable,
        @Nullable Duration retryAfter
    ) {
        static Attempt answered(ScimResourcePage page) {
            return new Attempt(page, null, false, null);
        }

        static Attempt fatal(ScimDirectoryException failure) {
            return new Attempt(null, failure, false, null);
        }

        static Attempt retryable(ScimDirectoryException failure, @Nullable Duration retryAfter) {
            return new Attempt(null, failure, true, retryAfter);
        }

        /**
         * Transport errors that the schedule judges transient are retried. Every other transport
         * error ends the fetch.
         */
        static Attempt fatalOrRetryable(String call, Throwable cause) {
            ScimDirectoryException failure = new ScimDirectoryException(call + " failed: " + describe(cause), cause);
            return ScimRetrySchedule.isRetryableFailure(cause) ? retryable(failure, null) : fatal(failure);
        }
    }

    /** Extra time an exchange is waited for on top of {@link #timeout} before it is cancelled. */
    private static final Duration EXCHANGE_GRACE = Duration.ofSeconds(1);

    /** The first non-blank message along the cause chain, or the error's class name. */
    static String describe(Throwable error) {
        // Walks outward from the error through its causes. If none has a message, the result is
        // the outer error's simple class name, for example "ConnectException".
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            if (message != null && !message.isBlank()) {
                return message;
            }
        }
        return error.getClass().getSimpleName();
    }
}
