package com.mineza.gamma.authorization.infra.service_provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.core.scim.exception.ScimDirectoryException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimProbeClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimProbeResult;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimTokenSource;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link ScimProbeClient} backed by the JDK {@link HttpClient}: per collection
 * in the scope, one authenticated list request for a single item whose
 * {@code totalResults} is read and whose resources are discarded.
 *
 * <p>A rejected credential, a network failure, a timeout and a non-list
 * response are reported as results, not exceptions (except an execution
 * failure whose cause is not an I/O error).
 *
 * <p>{@code baseUrl} is untrusted, so the host is checked with
 * {@link ScimHttp#addressRefusal} before the token exchange and any request.
 * Redirects ({@code 3xx}) are treated as failures.
 */
public class HttpScimProbeClient implements ScimProbeClient {

    /** Per-attempt deadline when none is injected. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The liveness request: page 1, one item — only {@code totalResults} is read. */
    private static final String INDEX_PAGE = "startIndex=1&count=1";

    /**
     * The cursor liveness request: an empty cursor at {@code count=1}. It is
     * sent only when the index request was refused with 400 or 501.
     */
    private static final String CURSOR_PAGE = "cursor=&count=1";

    private final HttpClient httpClient;
    private final boolean allowLocalAddress;
    private final boolean allowPrivateAddress;
    private final Duration timeout;
    private final ScimTokenSource tokenSource;

    /** {@code tokenSource} resolves credentials that need a token endpoint into the Bearer the probe presents. */
    public HttpScimProbeClient(boolean allowLocalAddress,
                               boolean allowPrivateAddress,
                               Duration timeout,
                               ScimTokenSource tokenSource) {
        this.httpClient = ScimHttpClientFactory.create(timeout);
        this.allowLocalAddress = allowLocalAddress;
        this.allowPrivateAddress = allowPrivateAddress;
        this.timeout = timeout;
        this.tokenSource = tokenSource;
    }

    @Override
    public ScimProbeResult probe(String baseUrl, ScimCredential credential, ScimSyncScope scope) {
        // Refuse an unusable credential before any token exchange or address check.
        String refusal = ScimAuthHeader.refusal(credential);
        if (refusal != null) {
            return ScimProbeResult.unreachable(refusal);
        }
        // The switch always yields at least one collection, so get(0) below has an element.
        List<String> collections = collectionsFor(scope);
        String base;
        URI firstUri;
        try {
            base = ScimConnection.normalizeBaseUrl(baseUrl);
            // Every collection shares this base, so checking the first URI's host covers all later
            // requests.
            firstUri = URI.create(base + collectionPath(collections.get(0), INDEX_PAGE));
            // newBuilder also throws IllegalArgumentException for a scheme other than http or
            // https.
            HttpRequest.newBuilder(firstUri); // validates the grammar
        } catch (IllegalArgumentException e) {
            return ScimProbeResult.unreachable(ScimHttp.notAValidUrl(baseUrl));
        }
        ScimProbeResult blocked = addressCheck(firstUri.getHost());
        if (blocked != null) {
            return blocked;
        }
        ScimAuthHeader authHeader;
        try {
            // Unlike discovery, the token source is required here and is always used for
            // token-endpoint credentials.
            authHeader = credential.type().needsTokenEndpoint()
                ? ScimAuthHeader.bearer(tokenSource.accessToken(credential))
                : ScimAuthHeader.of(credential);
        } catch (ScimDirectoryException e) {
            return tokenRefusal(e);
        }

        // For example, Users answering 120 and Groups uncounted(0) give uncounted(120).
        long countedAtLeast = 0;
        boolean uncounted = false;
        for (String collection : collections) {
            ScimProbeResult counted = count(base, collection, authHeader, credential);
            // The first unreachable or unauthorized collection ends the probe, and later
            // collections are not requested.
            if (!counted.reachable() || !counted.authorized()) {
                return counted;
            }
            // A single collection without a count makes the whole result uncounted.
            uncounted |= counted.totalResults() == null;
            countedAtLeast += counted.countedAtLeast();
        }
        return uncounted ? ScimProbeResult.uncounted(countedAtLeast) : ScimProbeResult.ok(countedAtLeast);
    }

    /** The collections the scope names, in probe order. */
    private static List<String> collectionsFor(ScimSyncScope scope) {
        return switch (scope) {
            case USERS -> List.of("Users");
            case GROUPS -> List.of("Groups");
            case BOTH -> List.of("Users", "Groups");
        };
    }

    /** One collection's list query; Groups requests exclude the members attribute. */
    private static String collectionPath(String collection, String page) {
        // Member lists are left out so that one group's members cannot push the response past the
        // byte cap.
        String excluded = "Groups".equals(collection) ? "&excludedAttributes=members" : "";
        // For example, Groups at INDEX_PAGE gives
        // "/Groups?startIndex=1&count=1&excludedAttributes=members".
        return "/" + collection + "?" + page + excluded;
    }

    /**
     * Counts one collection, index page first; a 400 or 501 answer to it
     * retries with the cursor page.
     */
    private ScimProbeResult count(String base, String collection, ScimAuthHeader authHeader, ScimCredential credential) {
        Attempt indexed = attempt(base + collectionPath(collection, INDEX_PAGE), authHeader, credential, false);
        // There is only one retry. The cursor attempt's result is final, even if it is refused as
        // well.
        return indexed.queryRefused()
            ? attempt(base + collectionPath(collection, CURSOR_PAGE), authHeader, credential, true).result()
            : indexed.result();
    }

    /**
     * One request's result, plus whether the directory refused the query
     * itself so the caller may retry with a cursor.
     */
    private record Attempt(ScimProbeResult result, boolean queryRefused) {

        static Attempt of(ScimProbeResult result) {
            return new Attempt(result, false);
        }

        static Attempt queryRefused(ScimProbeResult result) {
            return new Attempt(result, true);
        }
    }

    private Attempt attempt(String uri, ScimAuthHeader authHeader, ScimCredential credential, boolean cursor) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(uri))
            .header(authHeader.name(), authHeader.value())
            .header("Accept", "application/scim+json, application/json;q=0.9")
            .timeout(timeout)
            .GET()
            .build();

        ScimHttp.CappedSink sink = new ScimHttp.CappedSink();
        CompletableFuture<HttpResponse<Void>> exchange =
            httpClient.sendAsync(request, ScimHttp.cappedBody(sink, ScimHttp.PROBE_MAX_BODY_BYTES));
        HttpResponse<Void> response;
        try {
            response = exchange.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            exchange.cancel(true);
            return Attempt.of(ScimProbeResult.unreachable("the directory did not answer within " + timeout.toSeconds() + " seconds"));
        } catch (ExecutionException e) {
            // Only I/O failures become results. Any other cause propagates as
            // IllegalStateException.
            if (e.getCause() instanceof IOException io) {
                return Attempt.of(ScimProbeResult.unreachable(reason(io)));
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            exchange.cancel(true);
            Thread.currentThread().interrupt();
            return Attempt.of(ScimProbeResult.unreachable("the probe was interrupted"));
        }

        // Both 401 and 403 count as a rejected credential.
        String body = sink.text();
        int status = response.statusCode();
        if (status == 401 || status == 403) {
            // Drop the cached token so the next probe re-authenticates.
            if (credential.type().needsTokenEndpoint()) {
                // Only token-endpoint credentials get their token from the token source, so only
                // they have a token to evict.
                tokenSource.evict(credential);
            }
            return Attempt.of(ScimProbeResult.unauthorized("the directory rejected the credential (HTTP " + status + ")"));
        }
        if (status >= 300) {
            ScimProbeResult failure = ScimProbeResult.unreachable("the directory answered HTTP " + status);
            // Only 400 and 501 are flagged so that count retries with the cursor page. Every other
            // status is final.
            return status == 400 || status == 501 ? Attempt.queryRefused(failure) : Attempt.of(failure);
        }
        // A truncated body could hide a totalResults that was merely cut off.
        if (sink.truncated()) {
            return Attempt.of(ScimProbeResult.unreachable(
                "the directory answered more than 1048576 bytes"));
        }
        return Attempt.of(listResponse(body, cursor));
    }

    /**
     * A failed token request mapped onto the probe's outcome: status 401/403
     * is a rejected credential; everything else is unreachable.
     */
    private static ScimProbeResult tokenRefusal(ScimDirectoryException failure) {
        Integer status = failure.status();
        // Comparing from the constant side handles a null status, which counts as unreachable.
        boolean rejected = Integer.valueOf(401).equals(status) || Integer.valueOf(403).equals(status);
        return rejected
            ? ScimProbeResult.unauthorized(failure.getMessage())
            : ScimProbeResult.unreachable(failure.getMessage());
    }

    /** Shared address check, reduced to a result, or {@code null} when allowed. */
    private ScimProbeResult addressCheck(String host) {
        String refusal = ScimHttp.addressRefusal(host, allowLocalAddress, allowPrivateAddress);
        return refusal == null ? null : ScimProbeResult.unreachable(refusal);
    }

    /** The exception message, or the exception type when it has none. */
    private static String reason(IOException e) {
        String message = e.getMessage();
        return message == null || message.isBlank()
            ? "the connection failed (" + e.getClass().getSimpleName() + ")"
            : message;
    }

    /**
     * Reads a list response. A numeric {@code totalResults} is a count; without
     * it, an index page is refused, while a cursor page that is a SCIM list
     * response counts as uncounted.
     */
    private static ScimProbeResult listResponse(String body, boolean cursor) {
        JsonNode root;
        try {
            root = MAPPER.readTree(body);
        } catch (IOException e) {
            return ScimProbeResult.unreachable("the response is not JSON — is this a SCIM 2.0 base URL?");
        }
        // get returns null when the root is not an object, so arrays and scalars fall through to
        // the checks below.
        JsonNode total = root.get("totalResults");
        // Any number is accepted, and asLong truncates a fraction, so 12.7 counts as 12.
        if (total != null && total.isNumber()) {
            return ScimProbeResult.ok(total.asLong());
        }
        if (!cursor) {
            return ScimProbeResult.unreachable("the response carries no SCIM totalResults — is this a SCIM 2.0 base URL?");
        }
        // An uncounted cursor page adds 0 to the running total in probe.
        return ScimHttp.isListResponse(root)
            ? ScimProbeResult.uncounted(0L)
            : ScimProbeResult.unreachable("the response is not a SCIM list response — is this a SCIM 2.0 base URL?");
    }
}
