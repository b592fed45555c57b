package com.mineza.gamma.authorization.infra.service_provider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.core.scim.exception.ScimDirectoryException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMethod;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimProviderConfig;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimTokenSource;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

/**
 * {@link ScimDiscoveryClient} backed by the JDK {@link HttpClient}: a single
 * {@code GET} of {@code {baseUrl}/ServiceProviderConfig}, which advertises the
 * service provider's optional support flags and authentication schemes. The
 * request is unauthenticated unless a credential is given.
 *
 * <p>Failures are reported as results, not exceptions, and {@code baseUrl} is
 * untrusted: the host is checked with {@link ScimHttp#addressRefusal} before
 * anything is sent.
 */
public class HttpScimDiscoveryClient implements ScimDiscoveryClient {

    /** Per-attempt deadline when none is injected. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Trailing tokens fail the read, so a body such as an object followed by extra text is
     * rejected rather than read as its first value. Both blankOrJson and parse use this mapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /** The ServiceProviderConfig resource schema URN. */
    private static final String CONFIG_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig";

    private final HttpClient httpClient;
    private final boolean allowLocalAddress;
    private final boolean allowPrivateAddress;
    private final Duration timeout;
    private final @Nullable ScimTokenSource tokenSource;

    /** Surface defaults: default timeout, no local / private addresses reachable. */
    public HttpScimDiscoveryClient() {
        this(false, false, DEFAULT_TIMEOUT, null);
    }

    public HttpScimDiscoveryClient(boolean allowLocalAddress, boolean allowPrivateAddress) {
        this(allowLocalAddress, allowPrivateAddress, DEFAULT_TIMEOUT, null);
    }

    public HttpScimDiscoveryClient(boolean allowLocalAddress, boolean allowPrivateAddress, Duration timeout) {
        this(allowLocalAddress, allowPrivateAddress, timeout, null);
    }

    /**
     * A {@code tokenSource} supplies the bearer token for credentials that need
     * a token endpoint; without it, such credentials are sent as their own
     * header. The address check runs before any token exchange.
     */
    public HttpScimDiscoveryClient(boolean allowLocalAddress,
                                   boolean allowPrivateAddress,
                                   Duration timeout,
                                   @Nullable ScimTokenSource tokenSource) {
        this.httpClient = ScimHttpClientFactory.create(timeout);
        this.allowLocalAddress = allowLocalAddress;
        this.allowPrivateAddress = allowPrivateAddress;
        this.timeout = timeout;
        this.tokenSource = tokenSource;
    }

    @Override
    public ScimDiscoveryResult discover(String baseUrl, @Nullable ScimCredential credential) {
        HttpRequest.Builder builder = requestFor(baseUrl);
        if (builder == null) {
            return ScimDiscoveryResult.failed(ScimHttp.notAValidUrl(baseUrl));
        }
        // The host is taken from the same URI the request will use, and it is checked before the
        // credential is looked at, so no token exchange happens for a refused host.
        String refusal = ScimHttp.addressRefusal(
            builder.build().uri().getHost(), allowLocalAddress, allowPrivateAddress);
        if (refusal != null) {
            return ScimDiscoveryResult.failed(refusal);
        }
        // Without a credential the request goes out unauthenticated.
        if (credential != null) {
            // Refuse an unusable credential before any token exchange.
            String credentialRefusal = ScimAuthHeader.refusal(credential);
            if (credentialRefusal != null) {
                return ScimDiscoveryResult.failed(credentialRefusal);
            }
            ScimAuthHeader authHeader;
            try {
                // A credential that needs a token endpoint is sent through ScimAuthHeader.of when
                // no tokenSource was injected, as the constructor documents.
                authHeader = credential.type().needsTokenEndpoint() && tokenSource != null
                    ? ScimAuthHeader.bearer(tokenSource.accessToken(credential))
                    : ScimAuthHeader.of(credential);
            } catch (ScimDirectoryException e) {
                // A failed token exchange becomes a failed result carrying its message, not an
                // exception.
                return ScimDiscoveryResult.failed(e.getMessage());
            }
            builder.header(authHeader.name(), authHeader.value());
        }
        HttpRequest request = builder.build();

        ScimHttp.CappedSink sink = new ScimHttp.CappedSink();
        // The body is capped at 1048576 bytes (1 MiB). The sink keeps what fits and records
        // whether anything was cut.
        CompletableFuture<HttpResponse<Void>> exchange =
            httpClient.sendAsync(request, ScimHttp.cappedBody(sink, 1048576));
        HttpResponse<Void> response;
        try {
            // This bounds the whole exchange, body included. The per-request timeout set in
            // requestFor is a separate bound.
            response = exchange.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The exchange is abandoned so it does not keep running after the caller has its
            // result.
            exchange.cancel(true);
            return ScimDiscoveryResult.failed(
                "the directory did not answer within " + timeout.toSeconds() + " seconds");
        } catch (InterruptedException e) {
            exchange.cancel(true);
            // The interrupt flag is restored so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            return ScimDiscoveryResult.failed("discovery was interrupted");
        } catch (ExecutionException e) {
            String message = e.getCause() == null ? null : e.getCause().getMessage();
            return ScimDiscoveryResult.failed(
                message == null || message.isBlank() ? "the connection failed" : message);
        }
        // A 401 is checked before the generic status test so it maps to authenticationRequired
        // rather than a plain failure.
        if (response.statusCode() == 401) {
            return ScimDiscoveryResult.authenticationRequired();
        }
        if (response.statusCode() == 404) {
            // A 404 with an empty or JSON-object body means the resource is not offered. An HTML
            // page, or any truncated body, points to a wrong base URL and fails.
            return !sink.truncated() && blankOrJson(sink.text())
                ? ScimDiscoveryResult.unavailable()
                : ScimDiscoveryResult.failed("the directory answered HTTP 404 with a page that is not JSON");
        }
        // Every other 3xx, 4xx or 5xx fails, so redirects are never followed here.
        if (response.statusCode() >= 300) {
            return ScimDiscoveryResult.failed("the directory answered HTTP " + response.statusCode());
        }
        // A byte-cut body is not read: it could silently clear a capability.
        if (sink.truncated()) {
            return ScimDiscoveryResult.failed("the ServiceProviderConfig response is too large");
        }
        return parse(sink.text());
    }

    /**
     * Returns null when the base URL fails validation or the URI grammar. URI.create and
     * HttpRequest.newBuilder both report these as IllegalArgumentException.
     */
    private HttpRequest.@Nullable Builder requestFor(String baseUrl) {
        try {
            URI baseUri = validBaseUri(baseUrl);
            // The resource path is appended as text, giving "{base}/ServiceProviderConfig". This
            // is why validBaseUri refuses a query or fragment: the appended path would land inside
            // them.
            return HttpRequest.newBuilder(URI.create(baseUri + "/ServiceProviderConfig"))
                .header("Accept", "application/scim+json, application/json;q=0.9")
                .timeout(timeout)
                .GET();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Accepts only http(s) URLs with a host and no user info, query or fragment. */
    private static URI validBaseUri(String baseUrl) {
        // A syntax error here throws IllegalArgumentException, which requestFor turns into null.
        URI uri = URI.create(ScimConnection.normalizeBaseUrl(baseUrl));
        if ((!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
            || uri.getHost() == null || uri.getHost().isBlank()
            || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("not a usable SCIM base URL");
        }
        return uri;
    }

    /**
     * An empty body or a JSON object both count as "the resource is not
     * there"; anything else is an HTML page or a foreign service.
     */
    private static boolean blankOrJson(String body) {
        if (body.isBlank()) {
            return true;
        }
        try {
            // Only an object qualifies. A JSON array, string or number counts as a foreign answer.
            return MAPPER.readTree(body).isObject();
        } catch (IOException e) {
            return false;
        }
    }

    /* ServiceProviderConfig -> domain. A body that is not a config resource,
     * or whose filter / authentication schemes are malformed, fails; a
     * wrong-typed capability field degrades to Unknown.
     */
    private static ScimDiscoveryResult parse(String body) {
        try {
            JsonNode root = MAPPER.readTree(body);
            // An empty 200 body yields no object and fails here. An object whose schemas list
            // lacks the ServiceProviderConfig URN fails too.
            if (root == null || !root.isObject() || !hasConfigSchema(root)) {
                return ScimDiscoveryResult.failed("the response is not JSON — is this a SCIM 2.0 base URL?");
            }
            // A filter or scheme entry of the wrong shape cannot be read, and
            // defaulting it would treat an unnamed capability as advertised.
            FilterConfig filter = parseFilter(root.path("filter"));
            if (filter == null) {
                return ScimDiscoveryResult.failed("the response is not JSON — is this a SCIM 2.0 base URL?");
            }
            List<ScimProviderConfig.AuthenticationScheme> schemes =
                parseAuthenticationSchemes(root.path("authenticationSchemes"));
            if (schemes == null) {
                return ScimDiscoveryResult.failed("the response is not JSON — is this a SCIM 2.0 base URL?");
            }
            // The legacy config gets defaults for absent fields: filter unsupported, maxResults 0,
            // and an empty scheme list.
            ScimProviderConfig legacy = new ScimProviderConfig(
                schemes,
                filter.supported(),
                filter.maxResults(),
                parsePagination(root.path("pagination")));
            // Capabilities are read again from the same root with tri-state values. There, an
            // absent filter.maxResults is null, not the legacy 0.
            return ScimDiscoveryResult.found(legacy, parseCapabilities(root));
        } catch (IOException e) {
            return ScimDiscoveryResult.failed("the response is not JSON — is this a SCIM 2.0 base URL?");
        }
    }

    /** The legacy filter readings; a missing {@code filter} is all defaults ("not advertised"). */
    private record FilterConfig(boolean supported, long maxResults) { }

    /**
     * Reads {@code filter.supported}/{@code maxResults}: each must be absent or
     * of the right type ({@code supported} a boolean, {@code maxResults} a
     * non-negative integer), and {@code filter} itself must be absent or an
     * object; otherwise {@code null}.
     */
    private static FilterConfig parseFilter(JsonNode filter) {
        // A missing filter passes. Its path() children are missing as well, so it yields (false,
        // 0).
        if (!filter.isMissingNode() && !filter.isObject()) {
            return null;
        }
        JsonNode supported = filter.path("supported");
        JsonNode maxResults = filter.path("maxResults");
        // For example, maxResults -1, 2.5 or "10" returns null, and so does supported given as
        // "true".
        if ((!supported.isMissingNode() && !supported.isBoolean())
            || (!maxResults.isMissingNode() && (!maxResults.isIntegralNumber() || maxResults.asLong() < 0))) {
            return null;
        }
        return new FilterConfig(supported.asBoolean(false), maxResults.isMissingNode() ? 0L : maxResults.asLong());
    }

    /**
     * Parses {@code authenticationSchemes} into domain schemes, or {@code
     * null} when the node is present but not an array, or an element is not
     * an object, has a non-string {@code type}/{@code name}, or a
     * {@code primary} that is present but not a boolean. An absent node is an
     * empty list.
     */
    private static List<ScimProviderConfig.AuthenticationScheme> parseAuthenticationSchemes(JsonNode schemesNode) {
        if (!schemesNode.isMissingNode() && !schemesNode.isArray()) {
            return null;
        }
        ArrayList<ScimProviderConfig.AuthenticationScheme> schemes = new ArrayList<>();
        // Iterating a missing node yields nothing, so an absent authenticationSchemes gives an
        // empty list.
        for (JsonNode scheme : schemesNode) {
            // A non-text type or name rejects the whole list instead of being coerced with asText.
            if (!scheme.isObject()
                || !scheme.path("type").isTextual()
                || !scheme.path("name").isTextual()) {
                return null;
            }
            JsonNode primary = scheme.path("primary");
            // An absent primary reads as false.
            if (!primary.isMissingNode() && !primary.isBoolean()) {
                return null;
            }
            schemes.add(new ScimProviderConfig.AuthenticationScheme(
                scheme.path("type").asText(),
                scheme.path("name").asText(),
                primary.asBoolean(false)));
        }
        return schemes;
    }

    /** The pagination block; an absent or non-object block is all-unknown. */
    private static ScimPaginationCapabilities parsePagination(JsonNode pagination) {
        // Unlike filter, a malformed pagination block does not fail the parse; it only leaves
        // every pagination field unknown.
        if (!pagination.isObject()) {
            return ScimPaginationCapabilities.UNKNOWN;
        }
        JsonNode defaultMethod = pagination.path("defaultPaginationMethod");
        return new ScimPaginationCapabilities(
            support(pagination.path("cursor")),
            support(pagination.path("index")),
            defaultMethod.isTextual()
                ? ScimPaginationMethod.parseOrNull(defaultMethod.asText().strip().toUpperCase(Locale.ROOT))
                : null,
            positiveIntOrNull(pagination.path("defaultPageSize")),
            positiveIntOrNull(pagination.path("maxPageSize")),
            positiveIntOrNull(pagination.path("cursorTimeout")));
    }

    /**
     * Each feature is Unknown unless its supported field is a real boolean; a string such as
     * "true" stays Unknown.
     */
    private static ScimProviderCapabilities parseCapabilities(JsonNode root) {
        JsonNode bulk = root.path("bulk");
        JsonNode filter = root.path("filter");
        return new ScimProviderCapabilities(
            supported(root.path("patch")),
            new ScimProviderCapabilities.Bulk(
                supported(bulk),
                nonNegativeLongOrNull(bulk.path("maxOperations")),
                nonNegativeLongOrNull(bulk.path("maxPayloadSize"))),
            new ScimProviderCapabilities.Filter(
                supported(filter),
                nonNegativeLongOrNull(filter.path("maxResults"))),
            supported(root.path("changePassword")),
            supported(root.path("sort")),
            supported(root.path("etag")));
    }

    private static ScimPaginationCapabilities.Support supported(JsonNode feature) {
        return support(feature.path("supported"));
    }

    private static Long nonNegativeLongOrNull(JsonNode node) {
        // canConvertToLong keeps a value beyond the long range from being truncated by asLong;
        // such a value yields null.
        return node.isIntegralNumber() && node.canConvertToLong() && node.asLong() >= 0 ? node.asLong() : null;
    }

    private static ScimPaginationCapabilities.Support support(JsonNode node) {
        return node.isBoolean() ? ScimPaginationCapabilities.Support.of(node.asBoolean()) : ScimPaginationCapabilities.Support.UNKNOWN;
    }

    private static Integer positiveIntOrNull(JsonNode node) {
        // Zero, negative values and values beyond the int range all yield null.
        return node.isIntegralNumber() && node.canConvertToInt() && node.asInt() >= 1 ? node.asInt() : null;
    }

    private static boolean hasConfigSchema(JsonNode root) {
        // An absent schemas array yields no elements, so the result is false. Only an element
        // whose text equals the URN matches.
        for (JsonNode schema : root.path("schemas")) {
            if (CONFIG_SCHEMA.equals(schema.asText())) {
                return true;
            }
        }
        return false;
    }
}
