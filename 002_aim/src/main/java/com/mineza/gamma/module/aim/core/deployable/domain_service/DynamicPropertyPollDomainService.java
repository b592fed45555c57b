/*
 * Fetches an HTTP or HTTPS endpoint and turns its JSON body into key/value properties. poll first
 * checks the URL, then converts the PollRequest into the client port's request and connection
 * options. It then loops: the host is checked as public before each send, and redirects are
 * followed up to the cap when enabled. Credential headers are dropped once a redirect leaves the
 * first host. A 2xx body is size-checked twice, decoded with the content-type charset, optionally
 * run through JOLT, parsed as a JSON array and mapped item by item. Failures surface as
 * DynamicPropertyPollException carrying a code string.
 */
package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.exception.DynamicPropertyPollException;
import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DynamicPropertyHttpClient;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.JoltTransformer;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidationException;
import com.mineza.gamma.module.aim.core.shared.net.PublicHostValidator;

import io.gravitee.apim.core.DomainService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Domain logic for dynamic-property fetching. Owns URI validation, the fetch, the optional JOLT transform, and conversion to
 * {@link DynamicPropertyMergeDomainService.FetchedProperty}.
 *
 * <p>Backend-specific I/O is delegated to driven ports:
 * <ul>
 *   <li>{@link DynamicPropertyHttpClient} — HTTP requests to the remote endpoint</li>
 *   <li>{@link JoltTransformer} — JOLT spec transformation</li>
 * </ul>
 *
 * <p>Host resolution for the public-host check is delegated to a {@link HostResolver}.
 */
@DomainService
public class DynamicPropertyPollDomainService {

    /**
     * The loop runs redirectCount 0 through 5, so there are at most six sends: the original
     * request plus five followed redirects. A redirect answering the sixth send throws
     * too-many-redirects.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Applied both to the declared Content-Length and to the bytes actually read.
     */
    private static final int MAX_RESPONSE_BYTES = 1_048_576; // 1 MB
    /**
     * Shared mapper; reading into List.class yields Maps for JSON objects and plain Java scalars
     * for JSON values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Lower-case names, matched against header names lowered with Locale.ROOT, so "Authorization"
     * and "COOKIE" both match.
     */
    private static final Set<String> SENSITIVE_HEADERS = Set.of("authorization", "proxy-authorization", "cookie");

    private final DynamicPropertyHttpClient client;
    private final JoltTransformer joltTransformer;
    private final HostResolver hostResolver;

    public DynamicPropertyPollDomainService(
        DynamicPropertyHttpClient client,
        JoltTransformer joltTransformer,
        HostResolver hostResolver) {
        this.client = client;
        this.joltTransformer = joltTransformer;
        this.hostResolver = hostResolver;
    }

    /**
     * Fetches the remote endpoint, transforms the response with JOLT if a spec is present, and returns the resolved properties.
     *
     * @param request everything the domain service needs — URL, HTTP options, and the optional JOLT spec
     */
    public List<DynamicPropertyMergeDomainService.FetchedProperty> poll(final PollRequest request) {
        // Rejects blank, malformed or non-HTTP(S) URLs before any network call is made.
        URI currentUri = parseUri(request.url());
        // Captured once, so every redirect hop is compared with the first request's host, not the
        // previous hop. After A→B→A the stripped headers stay stripped, because httpRequest itself
        // was replaced.
        final String originalHost = currentUri.getHost();
        DynamicPropertyHttpClient.Request httpRequest = toHttpRequest(request);
        final DynamicPropertyHttpClient.ConnectionOptions connectionOptions = toConnectionOptions(request);
        DynamicPropertyHttpClient.RemoteHttpResponse response = null;
        try {
            for (int redirectCount = 0; redirectCount <= MAX_REDIRECTS; redirectCount++) {
                // Runs before every send, including sends to redirect targets, which
                // resolveRedirectUri has already checked once.
                validatePublicHost(currentUri, hostResolver);
                response = client.send(currentUri, httpRequest, connectionOptions);
                // With followRedirects off, a 3xx response breaks out here and then fails the 2xx
                // check below as fetch-failed.
                if (!isRedirect(response.statusCode()) || !request.httpClientOptions().followRedirects()) {
                    break;
                }
                // The redirect body is never read, so it is closed before the next request is
                // issued.
                response.body().close();
                if (redirectCount == MAX_REDIRECTS) {
                    throw new DynamicPropertyPollException(
                        "dynamic-property.too-many-redirects",
                        "Dynamic property poll followed too many redirects"
                    );
                }
                // A missing Location header becomes "", which resolveRedirectUri rejects as
                // invalid-redirect.
                currentUri = resolveRedirectUri(currentUri, response.location().orElse(""));
                // The comparison is case-insensitive. A URL without a host never counts as the
                // same host, so headers are stripped in that case.
                if (!isSameHost(originalHost, currentUri.getHost())) {
                    httpRequest = withoutSensitiveHeaders(httpRequest);
                }
            }
            if (response == null) {
                throw new DynamicPropertyPollException("dynamic-property.fetch-failed", "Dynamic property poll failed");
            }
            // Any status outside 200–299 is a failure, including 304 and any unfollowed redirect.
            // The body is closed before throwing.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                response.body().close();
                throw new DynamicPropertyPollException(
                    "dynamic-property.fetch-failed",
                    "Dynamic property poll failed with HTTP " + response.statusCode()
                );
            }

            // The declared length only allows an early rejection. readBounded still enforces the
            // cap on the bytes actually received.
            final long declaredLength = response.declaredContentLength();
            if (declaredLength > MAX_RESPONSE_BYTES) {
                response.body().close();
                throw new DynamicPropertyPollException(
                    "dynamic-property.too-large",
                    "Dynamic property response must be <= " + MAX_RESPONSE_BYTES + " bytes"
                );
            }

            // readBounded closes the body stream on both success and failure.
            byte[] bytes = readBounded(response.body(), MAX_RESPONSE_BYTES);
            String json = new String(bytes, charsetFrom(response.contentType()));

            return transform(json, request.joltSpecification());
        } catch (IOException e) {
            throw new DynamicPropertyPollException(
                "dynamic-property.invalid-response",
                "Dynamic property poll returned an unreadable response",
                e
            );
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag so callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new DynamicPropertyPollException(
                "dynamic-property.interrupted",
                "Dynamic property poll was interrupted",
                e
            );
        } catch (IllegalArgumentException e) {
            // Maps argument errors raised by the client port or request conversion to
            // invalid-response.
            throw new DynamicPropertyPollException(
                "dynamic-property.invalid-response",
                "Dynamic property poll request was rejected",
                e
            );
        }
    }

    /**
     * The method is passed on by enum name, and a null body becomes an empty Optional.
     */
    private static DynamicPropertyHttpClient.Request toHttpRequest(final PollRequest request) {
        List<DynamicPropertyHttpClient.Request.Header> headers = request
            .headers()
            .stream()
            .map(h -> new DynamicPropertyHttpClient.Request.Header(h.name(), h.value()))
            .toList();
        return new DynamicPropertyHttpClient.Request(request.method().name(), headers, Optional.ofNullable(request.body()));
    }

    /**
     * Returns false when original is null, and equalsIgnoreCase returns false for a null target.
     */
    private static boolean isSameHost(final String original, final String target) {
        return original != null && original.equalsIgnoreCase(target);
    }

    /**
     * Builds a new Request that keeps the method and body and drops only the sensitive headers.
     */
    private static DynamicPropertyHttpClient.Request withoutSensitiveHeaders(final DynamicPropertyHttpClient.Request request) {
        List<DynamicPropertyHttpClient.Request.Header> headers = request
            .headers()
            .stream()
            .filter(header -> !SENSITIVE_HEADERS.contains(header.name().toLowerCase(Locale.ROOT)))
            .toList();
        return new DynamicPropertyHttpClient.Request(request.method(), headers, request.body());
    }

    /**
     * proxy, ssl and the trust and key stores are dereferenced without null checks, so every
     * PollRequest must carry them even when the proxy or SSL features are unused.
     */
    private static DynamicPropertyHttpClient.ConnectionOptions toConnectionOptions(final PollRequest request) {
        final PollRequest.Proxy proxy = request.proxy();
        final PollRequest.Ssl ssl = request.ssl();
        return new DynamicPropertyHttpClient.ConnectionOptions(
            request.httpClientOptions(),
            new DynamicPropertyHttpClient.ConnectionOptions.Proxy(
                proxy.enabled(),
                proxy.useSystemProxy(),
                proxy.host(),
                proxy.port(),
                proxy.type().name(),
                proxy.username(),
                proxy.password()
            ),
            new DynamicPropertyHttpClient.ConnectionOptions.Ssl(
                ssl.trustAll(),
                ssl.verifyHostname(),
                toConnectionTrustStore(ssl.trustStore()),
                toConnectionKeyStore(ssl.keyStore())
            )
        );
    }

    /**
     * Enum types cross into the port as their names; all other fields are copied as they are.
     */
    private static DynamicPropertyHttpClient.ConnectionOptions.TrustStore toConnectionTrustStore(
        final PollRequest.TrustStore trustStore
    ) {
        return new DynamicPropertyHttpClient.ConnectionOptions.TrustStore(
            trustStore.type().name(),
            trustStore.path(),
            trustStore.content(),
            trustStore.password()
        );
    }

    private static DynamicPropertyHttpClient.ConnectionOptions.KeyStore toConnectionKeyStore(
        final PollRequest.KeyStore keyStore
    ) {
        return new DynamicPropertyHttpClient.ConnectionOptions.KeyStore(
            keyStore.type().name(),
            keyStore.path(),
            keyStore.content(),
            keyStore.password(),
            keyStore.keyPassword(),
            keyStore.certPath(),
            keyStore.certContent(),
            keyStore.keyPath(),
            keyStore.keyContent()
        );
    }

    // ── Response transformation ───────────────────────────────────────────────────────────────

    private List<DynamicPropertyMergeDomainService.FetchedProperty> transform(final String json, final String joltSpecification) {
        String jsonProperties = json;
        // A null or blank spec skips JOLT, and the raw body is parsed as it is.
        if (joltSpecification != null && !joltSpecification.isBlank()) {
            try {
                // The transformer signals JOLT failures with IllegalArgumentException, which is
                // rewrapped under the jolt.error code.
                jsonProperties = joltTransformer.transform(joltSpecification, json);
            } catch (IllegalArgumentException e) {
                // Normalize the backend's JOLT failure to the domain's typed exception.
                throw new DynamicPropertyPollException("dynamic-property.jolt.error", e.getMessage(), e);
            }
        }

        List<?> items;
        try {
            // Any parse failure, including a top-level JSON object instead of an array, becomes
            // response.invalid.
            items = MAPPER.readValue(jsonProperties, List.class);
        } catch (Exception e) {
            throw new DynamicPropertyPollException(
                "dynamic-property.response.invalid",
                "Response must be a JSON array of {key,value} objects" + (joltSpecification != null ? " after the JOLT transform" : ""),
                e
            );
        }

        // Items are mapped in order, and the first invalid item aborts the whole poll.
        return items.stream().map(DynamicPropertyPollDomainService::toFetchedProperty).toList();
    }

    /**
     * Example: {"key":"a","value":1} gives ("a","1"); {"key":5} gives ("5",""). An item whose
     * value is an object or array, or that is not an object at all, throws.
     */
    private static DynamicPropertyMergeDomainService.FetchedProperty toFetchedProperty(final Object item) {
        if (item instanceof final Map<?, ?> map) {
            final Object key = map.get("key");
            if (key == null) {
                throw new DynamicPropertyPollException("dynamic-property.response.invalid", "Each item must have a key");
            }
            final Object value = map.get("value");
            if (value instanceof Map || value instanceof List) {
                throw new DynamicPropertyPollException(
                    "dynamic-property.response.invalid",
                    "Each item's value must be a scalar, not a nested object or array"
                );
            }
            return new DynamicPropertyMergeDomainService.FetchedProperty(
                String.valueOf(key),
                value == null ? "" : String.valueOf(value)
            );
        }
        throw new DynamicPropertyPollException("dynamic-property.response.invalid", "Each item must be a JSON object with key/value");
    }

    // ── URI validation ────────────────────────────────────────────────────────────────────────

    public static URI parseUri(final String value) {
        // Also used statically outside the poll, so it validates on its own without a resolver.
        if (value == null || value.isBlank()) {
            throw new DynamicPropertyPollException("dynamic-property.uri.invalid", "Dynamic property URL is required");
        }
        URI uri;
        try {
            // The value is trimmed first; URI.create throws IllegalArgumentException on syntax
            // errors.
            uri = URI.create(value.trim());
        } catch (IllegalArgumentException e) {
            throw new DynamicPropertyPollException(
                "dynamic-property.uri.invalid",
                "Dynamic property URL must be a valid HTTP or HTTPS URL",
                e
            );
        }
        // The scheme match is case-insensitive, so "HTTPS" is accepted. A relative URL has no
        // scheme, gets "", and is rejected.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new DynamicPropertyPollException(
                "dynamic-property.uri.unsupported",
                "Dynamic property poll supports HTTP and HTTPS URLs"
            );
        }
        return uri;
    }

    URI resolveRedirectUri(final URI currentUri, final String location) {
        if (location == null || location.isBlank()) {
            throw new DynamicPropertyPollException(
                "dynamic-property.invalid-redirect",
                "Dynamic property poll returned a redirect without a location"
            );
        }

        URI redirectUri;
        try {
            redirectUri = currentUri.resolve(URI.create(location.trim()));
        } catch (IllegalArgumentException e) {
            throw new DynamicPropertyPollException(
                "dynamic-property.invalid-redirect",
                "Dynamic property poll returned an invalid redirect",
                e
            );
        }

        // Re-checks the scheme after resolution, because an absolute Location can point at any
        // scheme.
        String scheme = redirectUri.getScheme() == null ? "" : redirectUri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new DynamicPropertyPollException(
                "dynamic-property.uri.unsupported",
                "Dynamic property poll supports HTTP and HTTPS URLs"
            );
        }
        validatePublicHost(redirectUri, hostResolver);
        return redirectUri;
    }

    /**
     * An UNRESOLVABLE_HOST reason maps to the unresolvable-host code; every other reason maps to
     * disallowed-host.
     */
    public static void validatePublicHost(final URI uri, final HostResolver hostResolver) {
        try {
            PublicHostValidator.validate(uri.getHost(), hostResolver);
        } catch (PublicHostValidationException e) {
            if (e.reason() == PublicHostValidationException.Reason.UNRESOLVABLE_HOST) {
                throw new DynamicPropertyPollException(
                    "dynamic-property.uri.unresolvable-host",
                    "Dynamic property URL host could not be resolved",
                    e
                );
            }
            throw new DynamicPropertyPollException(
                "dynamic-property.uri.disallowed-host",
                "Dynamic property poll requires a public HTTP or HTTPS host",
                e
            );
        }
    }

    // ── I/O helpers ───────────────────────────────────────────────────────────────────────────

    private static byte[] readBounded(final InputStream body, final int maxBytes) throws IOException {
        // The try-with-resources closes the stream on normal return and when the too-large
        // exception escapes.
        try (body) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8_192];
            int total = 0;
            int read;
            // The total is checked after adding each chunk and before writing it, so the buffer
            // never holds more than maxBytes. A body of exactly 1,048,576 bytes passes; one more
            // byte throws.
            while ((read = body.read(chunk)) != -1) {
                total += read;
                if (total > maxBytes) {
                    throw new DynamicPropertyPollException(
                        "dynamic-property.too-large",
                        "Dynamic property response must be <= " + maxBytes + " bytes"
                    );
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Only these five codes are followed. 300 and 304 fall through to the 2xx check and fail
     * there.
     */
    private static boolean isRedirect(final int statusCode) {
        return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
    }

    /**
     * Example: "application/json; charset=ISO-8859-1" yields ISO-8859-1. The first charset
     * parameter wins, and with no parameter the result is UTF-8.
     */
    private static Charset charsetFrom(final String contentType) {
        for (String part : contentType.split(";")) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                try {
                    // Charset.forName throws IllegalCharsetNameException or
                    // UnsupportedCharsetException. Both extend IllegalArgumentException, so either
                    // falls back to UTF-8.
                    return Charset.forName(trimmed.substring("charset=".length()));
                } catch (IllegalArgumentException ignored) {
                    // unknown charset, fall back to UTF-8
                    return StandardCharsets.UTF_8;
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    // ── Inbound request value objects ─────────────────────────────────────────────────────────

    /**
     * Immutable description of one poll cycle: everything the domain service needs to fetch and transform the remote
     * properties endpoint.
     */
    public record PollRequest(
        String url,
        DynamicPropertyProviderConfig.HttpMethod method,
        List<Header> headers,
        String body,
        String joltSpecification,
        HttpClientOptions httpClientOptions,
        Proxy proxy,
        Ssl ssl
    ) {
        /**
         * Null headers become an empty list; otherwise the list is copied immutably, and
         * List.copyOf throws on null elements.
         */
        public PollRequest {
            headers = headers == null ? List.of() : List.copyOf(headers);
        }

        public record Header(String name, String value) {}

        public record Proxy(
            boolean enabled,
            boolean useSystemProxy,
            String host,
            int port,
            ProxyOptions.ProxyType type,
            String username,
            String password
        ) {}

        public record Ssl(boolean trustAll, boolean verifyHostname, TrustStore trustStore, KeyStore keyStore) {}

        public record TrustStore(
            com.mineza.gamma.module.aim.core.deployable.model.TrustStore.TrustStoreType type,
            String path,
            String content,
            String password
        ) {}

        public record KeyStore(
            com.mineza.gamma.module.aim.core.deployable.model.KeyStore.KeyStoreType type,
            String path,
            String content,
            String password,
            String keyPassword,
            String certPath,
            String certContent,
            String keyPath,
            String keyContent
        ) {}
    }
}
