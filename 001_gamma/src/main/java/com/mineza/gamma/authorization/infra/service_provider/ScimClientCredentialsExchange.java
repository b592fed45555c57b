package com.mineza.gamma.authorization.infra.service_provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.core.scim.exception.ScimDirectoryException;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;

import io.gravitee.common.utils.TimeProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

/// The OAuth2 client-credentials exchange.
///
/// Stateless: the caller decides whether and for how long a token is reused.
class ScimClientCredentialsExchange {

    /// How early a token is treated as expired — so one never dies in flight.
    static final Duration EXPIRY_SKEW = Duration.ofSeconds(30);

    /// The lifetime assumed when the token endpoint states none.
    static final Duration UNSTATED_LIFETIME = Duration.ofMinutes(5);

    /**
     * Shared across threads; Jackson's `readTree` on a configured mapper allows that.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient;
    private final boolean allowLocalAddress;
    private final boolean allowPrivateAddress;
    private final Duration timeout;

    ScimClientCredentialsExchange(
        HttpClient httpClient, boolean allowLocalAddress, boolean allowPrivateAddress, Duration timeout) {
        this.httpClient = httpClient;
        this.allowLocalAddress = allowLocalAddress;
        this.allowPrivateAddress = allowPrivateAddress;
        this.timeout = timeout;
    }

    /// `expiresAt` is `null` when the token lives too short to be reused.
    record Token(String accessToken, @Nullable Instant expiresAt) {
    }

    /// POSTs the credential's client-credentials grant to its token endpoint and reads a token back.
    ///
    /// Synchronous and bounded by the timeout.
    ///
    /// @throws ScimDirectoryException when the endpoint is refused or unreachable, rejects the credentials, or
    ///     answers no usable token
    Token exchange(ScimCredential credential) {
        // Validates scheme, host and plain-HTTP use before any address check.
        HttpRequest request = tokenRequest(credential);

        // Refused before anything is sent.
        String refusal = ScimHttp.addressRefusal(request.uri().getHost(), allowLocalAddress, allowPrivateAddress);
        if (refusal != null) {
            throw new ScimDirectoryException(failed(credential, refusal));
        }

        // Filled by the body handler, and read only once the response is complete.
        ScimHttp.CappedSink sink = new ScimHttp.CappedSink();
        // Read to a bound and no further.
        CompletableFuture<HttpResponse<Void>> exchange =
            httpClient.sendAsync(request, ScimHttp.cappedBody(sink, ScimHttp.PROBE_MAX_BODY_BYTES));
        HttpResponse<Void> response;
        try {
            // Also bounded by the request's own timeout. A timeout from either source gives the
            // same message.
            response = exchange.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The timed-out POST is still in flight; cancel it.
            exchange.cancel(true);
            throw new ScimDirectoryException(failed(credential, tookTooLong()), e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A timeout raised by the client itself is reported the same way as one waited out here.
            String reason = cause instanceof HttpTimeoutException ? tookTooLong() : HttpScimDirectoryClient.describe(cause);
            throw new ScimDirectoryException(failed(credential, reason), cause);
        } catch (InterruptedException e) {
            exchange.cancel(true);
            // Restores the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new ScimDirectoryException(failed(credential, "the request was interrupted"), e);
        }

        int status = response.statusCode();
        // Status is checked before truncation, so a rejection with an oversized body still reports
        // its status.
        if (status == 401 || status == 403) {
            // A rejection is the only status that says anything about the credentials, and so the only one
            // that names them.
            throw new ScimDirectoryException(failed(credential, rejected(credential, status)), status, null);
        }
        // Every status from 300 up fails, apart from 401 and 403 above.
        if (status >= 300) {
            throw new ScimDirectoryException(
                failed(credential, "it answered HTTP " + status), status, null);
        }
        // Only a successful status gets here. A cut token body is refused rather than parsed as
        // partial JSON.
        if (sink.truncated()) {
            throw new ScimDirectoryException(failed(credential, "its response is too large"));
        }
        return parse(sink.text(), credential);
    }

    /// @throws ScimDirectoryException when the connection names no endpoint
    static String requireEndpoint(ScimCredential credential) {
        String tokenEndpoint = credential.tokenEndpoint();
        if (tokenEndpoint == null || tokenEndpoint.isBlank()) {
            throw new ScimDirectoryException("the connection names no OAuth2 token endpoint");
        }
        // Stripped, so `failed`, the request and the cache key all use one form.
        return tokenEndpoint.strip();
    }

    /// A reason prefixed with the endpoint it concerns.
    static String failed(ScimCredential credential, String reason) {
        // Throws like `requireEndpoint` when no endpoint is named.
        return "the token endpoint '" + requireEndpoint(credential) + "' \u2014 " + reason;
    }

    /// The reason for a rejection, noting when the client id or secret was sent form-encoded.
    private static String rejected(ScimCredential credential, int status) {
        String why = "it rejected the client credentials (HTTP " + status + ")";
        String clientId = credential.principal() == null ? "" : credential.principal();
        // Example: id "my client" form-encodes to "my%20client", so the hint is added. "abc" is
        // unchanged, so it is not.
        boolean encoded = !basicPart(clientId).equals(clientId) || !basicPart(credential.secret()).equals(credential.secret());
        return encoded
            ? why + "; the client id or secret holds characters that are sent form-encoded, which some servers do not decode"
            : why;
    }

    private String tookTooLong() {
        // Truncates to whole seconds: 1500 ms reads "1 seconds".
        return "it did not answer within " + timeout.toSeconds() + " seconds";
    }

    private HttpRequest tokenRequest(ScimCredential credential) {
        String tokenEndpoint = requireEndpoint(credential);
        URI uri;
        try {
            uri = URI.create(tokenEndpoint);
        } catch (IllegalArgumentException e) {
            // The message of `URI.create` does not say which field was wrong.
            throw new ScimDirectoryException(ScimHttp.notAValidUrl(tokenEndpoint), e);
        }
        // Only an http or https URL with a host.
        String scheme = uri.getScheme();
        // A host that java.net.URI cannot parse as a server name, such as one with an underscore,
        // also leaves `getHost` null and is refused.
        if (scheme == null || uri.getHost() == null
            || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            throw new ScimDirectoryException(ScimHttp.notAValidUrl(tokenEndpoint));
        }
        // The client secret goes over plain HTTP only to a local or private address this installation is
        // configured to reach.
        if (!"https".equalsIgnoreCase(scheme)) {
            // Resolves the host; a host that does not resolve is refused for plain HTTP.
            String refusal = ScimHttp.plainHttpRefusal(tokenEndpoint, uri.getHost(), allowLocalAddress, allowPrivateAddress);
            if (refusal != null) {
                throw new ScimDirectoryException(refusal);
            }
        }
        // The builder can still refuse the URI.
        try {
            return HttpRequest.newBuilder(uri)
                // The client authenticates with HTTP Basic, not in the body.
                .header("Authorization", "Basic " + clientAuthorization(credential))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(formBody(credential), StandardCharsets.UTF_8))
                .build();
        } catch (IllegalArgumentException e) {
            throw new ScimDirectoryException(ScimHttp.notAValidUrl(tokenEndpoint), e);
        }
    }

    /// `base64(client_id:client_secret)`, each part form-encoded, with a space written as `%20` rather than `+`.
    private static String clientAuthorization(ScimCredential credential) {
        // Example: id "my client" and secret "p+q" become "my%20client:p%2Bq" before base64.
        String clientId = basicPart(credential.principal() == null ? "" : credential.principal());
        return Base64.getEncoder().encodeToString(
            (clientId + ":" + basicPart(credential.secret())).getBytes(StandardCharsets.UTF_8));
    }

    private static String basicPart(String value) {
        // A literal '+' is already "%2B" by now, so only spaces become "%20".
        return form(value).replace("+", "%20");
    }

    private static String formBody(ScimCredential credential) {
        String scope = credential.tokenScope();
        String body = "grant_type=client_credentials";
        // Space-separated scopes "a b" are sent as "scope=a+b", which form decoding reads back as
        // a space.
        return scope == null || scope.isBlank() ? body : body + "&scope=" + form(scope.strip());
    }

    private static String form(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static Token parse(String body, ScimCredential credential) {
        JsonNode root;
        try {
            root = MAPPER.readTree(body);
        } catch (IOException e) {
            throw new ScimDirectoryException(failed(credential, ScimHttp.NOT_JSON), e);
        }

        // An empty body may give no root or a missing node. Neither has `access_token`, so both
        // are refused below.
        JsonNode accessToken = root == null ? null : root.get("access_token");
        if (accessToken == null || !accessToken.isTextual() || accessToken.asText().isBlank()) {
            throw new ScimDirectoryException(failed(credential, ScimHttp.NOT_A_TOKEN_RESPONSE));
        }

        // Only a bearer token can be sent; a response without `token_type` is accepted.
        JsonNode tokenType = root.get("token_type");
        // Compared case-insensitively, so "Bearer" passes. A non-text `token_type` is ignored.
        if (tokenType != null && tokenType.isTextual()
            && !"bearer".equals(tokenType.asText().toLowerCase(Locale.ROOT))) {
            throw new ScimDirectoryException(failed(credential,
                "it issued a '" + tokenType.asText() + "' token, and we can only send a bearer token"));
        }

        String token = accessToken.asText();
        // The token is sent in a header.
        if (!ScimHttp.isHeaderValueSafe(token)) {
            throw new ScimDirectoryException(failed(credential, ScimHttp.BAD_CREDENTIAL));
        }
        // Example: `expires_in` 3600 gives now plus 3570 s. 30 or less gives `null`. None stated
        // gives now plus 270 s.
        return new Token(token, expiryOf(root.get("expires_in")));
    }

    private static @Nullable Instant expiryOf(@Nullable JsonNode expiresIn) {
        Duration lifetime = lifetimeOf(expiresIn);
        // A lifetime no longer than the skew leaves no expiry, so the token is not reused.
        return lifetime.compareTo(EXPIRY_SKEW) <= 0 ? null : TimeProvider.instantNow().plus(lifetime.minus(EXPIRY_SKEW));
    }

    /// The stated `expires_in`, as a JSON integer or a string of digits, or [#UNSTATED_LIFETIME] when none is stated.
    private static Duration lifetimeOf(@Nullable JsonNode expiresIn) {
        // A negative value yields a lifetime under the skew, so no expiry. A fractional number
        // such as 3600.5 falls through to the default.
        if (expiresIn != null && expiresIn.isIntegralNumber()) {
            return Duration.ofSeconds(expiresIn.asLong());
        }
        // At most 18 digits, so the value fits in a long.
        if (expiresIn != null && expiresIn.isTextual() && expiresIn.asText().strip().matches("\\d{1,18}")) {
            return Duration.ofSeconds(Long.parseLong(expiresIn.asText().strip()));
        }
        return UNSTATED_LIFETIME;
    }
}
