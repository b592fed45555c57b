/*
 * Each call validates the URL once, expands it into one or more candidate URIs, and tries them in
 * order. For each candidate, followRedirects re-checks every hop's host and sends auth only on the
 * requested origin; fetchCandidate then checks the final status, reads a size-bounded body and
 * hands it to parse. Only an IOException from a candidate lets the loop move on to the next one,
 * and so does a 404 on a candidate that still has a fallback. Any AgentCardFetchException,
 * including 401/403 or another non-2xx status, escapes at once and skips the remaining candidates.
 */
package com.mineza.gamma.module.aim.core.agent.domain_service;

import static com.mineza.gamma.module.aim.core.agent.exception.AgentCardFetchException.AUTH_REQUIRED;
import static com.mineza.gamma.module.aim.core.agent.exception.AgentCardFetchException.FETCH_FAILED;
import static com.mineza.gamma.module.aim.core.agent.exception.AgentCardFetchException.INVALID_URL;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.agent.exception.AgentCardFetchException;
import com.mineza.gamma.module.aim.core.agent.model.AgentCard;
import com.mineza.gamma.module.aim.core.agent.model.AgentCardAuth;
import com.mineza.gamma.module.aim.core.agent.port.service_provider.AgentCardClient;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidationException;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidator;

import io.gravitee.apim.core.DomainService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a public HTTP(S) agent URL into a parsed {@link AgentCard}. The caller may supply either the exact
 * <code>agent-card.json</code> URL or an agent base URL; base URLs prefer <code>/.well-known/agent-card.json</code>
 * and fall back to <code>/.well-known/agent.json</code>. Redirects are followed only up to a bounded hop count,
 * and configured upstream authentication is attached only while the redirect target remains on the original origin.
 *
 * <p>Private and local endpoints are rejected unless {@code allowPrivateEndpoints} is set.</p>
 */
@DomainService
public class AgentCardFetchDomainService {

    /**
     * Shared, configured once; unknown card fields are ignored, so extra properties from an agent
     * do not fail the parse.
     */
    private static final ObjectMapper MAPPER =
        new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final String WELL_KNOWN_CARD = "/.well-known/agent-card.json";
    private static final String LEGACY_WELL_KNOWN_CARD = "/.well-known/agent.json";
    /**
     * The limit is checked before the count is incremented, so up to 5 redirects are followed; a
     * sixth redirect response (the sixth request's answer) fails the fetch.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * 1 MiB; applied both to the declared Content-Length and to the bytes actually streamed.
     */
    private static final int MAX_CARD_BYTES = 1048576;

    private final AgentCardClient client;
    /**
     * When true, validatePublicHost is a no-op for the initial URL and for every redirect hop.
     */
    private final boolean allowPrivateEndpoints;
    private final HostResolver hostResolver;

    public AgentCardFetchDomainService(
        AgentCardClient client,
        boolean allowPrivateEndpoints,
        HostResolver hostResolver
    ) {
        this.client = client;
        this.allowPrivateEndpoints = allowPrivateEndpoints;
        this.hostResolver = hostResolver;
    }

    public AgentCard fetch(String url) {
        return fetch(url, AgentCardAuth.NONE);
    }

    public AgentCard fetch(String url, AgentCardAuth auth) {
        // A null auth is treated as no authentication.
        AgentCardAuth resolvedAuth = auth == null ? AgentCardAuth.NONE : auth;
        // The URL is validated and its host checked before any candidate is built or any request
        // is sent.
        URI requested = parseUrl(url);
        String requestedOrigin = origin(requested);
        List<URI> candidates = resolveCandidates(requested);
        AgentCardFetchException lastFailure = null;

        for (int i = 0; i < candidates.size(); i++) {
            URI candidate = candidates.get(i);
            // True for every candidate but the last. A base URL's agent-card.json may fall back to
            // agent.json on 404, while an exact .json URL has a single candidate and so a 404 on
            // it is an error.
            boolean hasFallback = i < candidates.size() - 1;
            try {
                CandidateResult result = fetchCandidate(candidate, requestedOrigin, resolvedAuth, hasFallback);
                if (!result.found()) {
                    continue;
                }
                return parse(result.body(), result.source());
            } catch (AgentCardClient.AuthRequiredException e) {
                throw new AgentCardFetchException(AUTH_REQUIRED, e.getMessage(), e);
            } catch (IOException e) {
                // Transport failures are only remembered; the next candidate is tried, and if none
                // succeeds this last failure is what the caller sees.
                lastFailure = new AgentCardFetchException(FETCH_FAILED, "Agent card could not be fetched from " + candidate, e);
            } catch (InterruptedException e) {
                // Restore the interrupt flag before converting to the unchecked domain exception.
                Thread.currentThread().interrupt();
                throw new AgentCardFetchException(FETCH_FAILED, "Agent card fetch was interrupted", e);
            }
        }
        throw lastFailure != null ? lastFailure
            : new AgentCardFetchException(FETCH_FAILED, "Agent card could not be fetched from " + requested);
    }

    /**
     * found=false means the candidate returned 404 and a fallback exists; body and source are then
     * null.
     */
    private record CandidateResult(boolean found, String body, URI source) {
        static CandidateResult found(String body, URI source) {
            return new CandidateResult(true, body, source);
        }

        static CandidateResult fellBack() {
            return new CandidateResult(false, null, null);
        }
    }

    /**
     * Keeps the URI that produced the final response, so error messages and the parsed card's
     * source name the last hop rather than the candidate.
     */
    private record FinalResponse(AgentCardClient.AgentCardHttpResponse response, URI uri) {}

    private CandidateResult fetchCandidate(URI candidate, String requestedOrigin, AgentCardAuth auth, boolean hasFallback)
        throws IOException, InterruptedException {
        // Status checks below apply only to the final non-redirect response.
        FinalResponse hop = followRedirects(candidate, requestedOrigin, auth);
        // try-with-resources closes the body on every exit, including the early returns and throws
        // before it is read.
        try (InputStream body = hop.response().body()) {
            int status = hop.response().statusCode();
            if (status == 404 && hasFallback) {
                return CandidateResult.fellBack();
            }
            // Thrown as an AgentCardFetchException, which fetch does not catch, so no later
            // candidate is tried.
            if (status == 401 || status == 403) {
                throw new AgentCardFetchException(
                    AUTH_REQUIRED,
                    "The agent endpoint requires authentication (HTTP " + status + ") for " + hop.uri()
                );
            }
            // Also covers a 404 on the last candidate, where no fallback is left.
            if (status < 200 || status >= 300) {
                throw new AgentCardFetchException(
                    FETCH_FAILED,
                    "Agent card fetch failed with HTTP " + status + " for " + hop.uri()
                );
            }

            long declaredLength = hop.response().declaredContentLength();
            // Rejects an oversized body from its header before reading anything; a declared length
            // at or below the limit still goes through the streamed check.
            if (declaredLength > MAX_CARD_BYTES) {
                throw new AgentCardFetchException(
                    FETCH_FAILED,
                    "Agent card body must be <= " + MAX_CARD_BYTES + " bytes (got " + declaredLength + ")"
                );
            }
            // The streamed limit is still needed because the declared length may be absent or not
            // match the bytes sent.
            byte[] bytes = readBounded(body, candidate);
            return CandidateResult.found(new String(bytes, StandardCharsets.UTF_8), hop.uri());
        }
    }

    private FinalResponse followRedirects(URI start, String requestedOrigin, AgentCardAuth auth)
        throws IOException, InterruptedException {
        URI currentUri = start;
        int redirectCount = 0;
        while (true) {
            // Every hop, including the first, must pass the public-host check, so a redirect to a
            // private address fails even though the starting URL was public.
            validateHopHost(currentUri, start);
            // Attach the upstream secret only while the redirect target stays on the requested origin;
            // anywhere else the request goes unauthenticated.
            AgentCardAuth hopAuth = origin(currentUri).equals(requestedOrigin) ? auth : AgentCardAuth.NONE;
            AgentCardClient.AgentCardHttpResponse response = client.get(currentUri, hopAuth);
            if (!isRedirect(response.statusCode())) {
                return new FinalResponse(response, currentUri);
            }
            // Release the redirect response body before following it.
            response.body().close();
            // Checked after closing the redirect body, so the limit is enforced without leaving
            // that response open.
            if (redirectCount == MAX_REDIRECTS) {
                throw new AgentCardFetchException(FETCH_FAILED, "Agent card fetch followed too many redirects for " + start);
            }
            // A missing Location header becomes "", which resolveRedirectUri rejects; relative
            // locations resolve against the current hop, not the start.
            currentUri = resolveRedirectUri(currentUri, response.location().orElse(""), start);
            redirectCount++;
        }
    }

    URI parseUrl(String url) {
        if (url == null || url.isBlank()) {
            throw new AgentCardFetchException(INVALID_URL, "Agent card url is required");
        }

        URI uri;
        try {
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            throw new AgentCardFetchException(INVALID_URL, "Agent card url must be a valid HTTP or HTTPS URL", e);
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new AgentCardFetchException(INVALID_URL, "Agent card url must be an HTTP or HTTPS URL");
        }
        // getHost is null for inputs like "http:/path" or an authority Java's URI cannot parse as
        // a server host.
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new AgentCardFetchException(INVALID_URL, "Agent card url must have a host");
        }
        // Runs after the syntactic checks so the validator always receives a non-blank host.
        validatePublicHost(uri);
        return uri;
    }

    /**
     * Decide which concrete URL to fetch. A caller-supplied <code>.json</code> path is fetched verbatim as the exact
     * card URL; any other URL is treated as an agent base URL, so we try the new
     * <code>/.well-known/agent-card.json</code> first, falling back to the legacy <code>/.well-known/agent.json</code>.
     */
    static List<URI> resolveCandidates(URI requested) {
        String path = requested.getPath() == null ? "" : requested.getPath();
        // Case-insensitive: a path ending in "/card.JSON" is fetched verbatim.
        if (path.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return List.of(requested);
        }
        URI baseUri;
        try {
            // Rebuilds the URI without query or fragment; if that fails the original URI is used
            // unchanged.
            baseUri = new URI(requested.getScheme(), requested.getAuthority(), requested.getPath(), null, null);
        } catch (URISyntaxException e) {
            baseUri = requested;
        }
        String base = baseUri.toString();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return List.of(URI.create(base + WELL_KNOWN_CARD), URI.create(base + LEGACY_WELL_KNOWN_CARD));
    }

    /** Lowercase {@code scheme://host:port}, with the scheme default port filled in, for same-origin comparison. */
    private static String origin(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(scheme) ? 443 : 80;
        return scheme + "://" + host + ":" + port;
    }

    /**
     * Re-labels a failed hop check as FETCH_FAILED, since the caller's URL was valid and only a
     * redirect target was not; the message names the starting candidate.
     */
    private void validateHopHost(URI hop, URI candidate) {
        try {
            validatePublicHost(hop);
        } catch (AgentCardFetchException e) {
            throw new AgentCardFetchException(
                FETCH_FAILED,
                "Agent card redirect target is not a public host (" + candidate + ")",
                e
            );
        }
    }

    static URI resolveRedirectUri(URI currentUri, String location, URI candidate) {
        if (location == null || location.isBlank()) {
            throw new AgentCardFetchException(FETCH_FAILED, "Agent card fetch returned a redirect without a location for " + candidate);
        }
        try {
            URI redirectUri = currentUri.resolve(URI.create(location.trim()));
            String scheme = redirectUri.getScheme() == null ? "" : redirectUri.getScheme().toLowerCase(Locale.ROOT);
            // Rejects targets such as file: or ftp: that the client must not follow.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new AgentCardFetchException(
                    FETCH_FAILED,
                    "Agent card fetch redirected to a non-HTTP(S) URL for " + candidate
                );
            }
            return redirectUri;
        } catch (IllegalArgumentException e) {
            throw new AgentCardFetchException(FETCH_FAILED, "Agent card fetch returned an invalid redirect for " + candidate, e);
        }
    }

    void validatePublicHost(URI uri) {
        if (allowPrivateEndpoints) {
            return;
        }
        try {
            PublicHostValidator.validate(uri.getHost(), hostResolver);
        } catch (PublicHostValidationException e) {
            // Every validator rejection maps to INVALID_URL; the validator's reason stays
            // available as the cause.
            throw new AgentCardFetchException(INVALID_URL, "Agent card url must point to a public HTTP or HTTPS host", e);
        }
    }

    private static byte[] readBounded(InputStream body, URI candidate) throws IOException {
        // Closes the body itself, so the caller's later close is a repeat close.
        try (InputStream in = body) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(chunk)) != -1) {
                total += read;
                // The running total is checked before writing, so at most 1048576 bytes are kept.
                // A body of exactly 1048576 bytes is accepted and 1048577 is rejected.
                if (total > MAX_CARD_BYTES) {
                    throw new AgentCardFetchException(
                        FETCH_FAILED,
                        "Agent card body must be <= " + MAX_CARD_BYTES + " bytes for " + candidate
                    );
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    private static boolean isRedirect(int statusCode) {
        // Other 3xx codes such as 300 and 304 are not followed and end up as a non-2xx failure in
        // fetchCandidate.
        return statusCode == 301
            || statusCode == 302
            || statusCode == 303
            || statusCode == 307
            || statusCode == 308;
    }

    private static AgentCard parse(String body, URI source) {
        // An empty or whitespace-only 2xx body is a fetch failure, not a parse error.
        if (body == null || body.isBlank()) {
            throw new AgentCardFetchException(FETCH_FAILED, "Agent card body was empty (" + source + ")");
        }
        try {
            AgentCard card = MAPPER.readValue(body, AgentCard.class);
            // Jackson returns null for the JSON literal "null", which is rejected here.
            if (card == null) {
                throw new AgentCardFetchException(FETCH_FAILED, "Agent card body was not a JSON object (" + source + ")");
            }
            return card;
        } catch (IOException e) {
            throw new AgentCardFetchException(FETCH_FAILED, "Agent card body could not be parsed (" + source + ")", e);
        }
    }
}
