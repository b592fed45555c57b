/*
 * Requests an access token from a token endpoint with the client-credentials grant and returns the
 * access_token string. Each instance reuses one HttpClient using HTTP/1.1, a 10-second connect
 * timeout and no redirect following, so a redirect arrives as a non-2xx status. A refusal (401 or
 * 403) or a body without a usable token raises TokenRejectedException. Transport failures and
 * other non-2xx statuses raise IOException, so callers can tell rejected credentials from a
 * failing server.
 */
package com.mineza.gamma.module.aim.infra.service_provider.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/** Fetches a bearer token with the OAuth2 client-credentials grant (https only unless private endpoints are allowed). */
public class OAuthClientCredentialsTokenClient {

    /**
     * Parses response bodies only.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * When true, non-https token URLs are accepted too.
     */
    private final boolean allowPrivateEndpoints;
    private final HttpClient httpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    public OAuthClientCredentialsTokenClient(boolean allowPrivateEndpoints) {
        this.allowPrivateEndpoints = allowPrivateEndpoints;
    }

    /** The token endpoint refused the client (HTTP 401/403) or answered no token. */
    public static class TokenRejectedException extends RuntimeException {
        public TokenRejectedException(String message) {
            super(message);
        }
    }

    public String fetchToken(String tokenUrl, String clientId, String clientSecret, @Nullable String scope)
            throws IOException, InterruptedException {
        if (!allowPrivateEndpoints && !tokenUrl.toLowerCase().startsWith("https://")) {
            throw new IOException("OAuth token URL must use https");
        }
        // Each value is URL-encoded as UTF-8, e.g. "a b" becomes "a+b"; scope is left out when
        // null or blank.
        String form = "grant_type=client_credentials&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret)
            + (scope == null || scope.isBlank() ? "" : "&scope=" + encode(scope));
        // URI.create throws IllegalArgumentException for a malformed URL, and the whole exchange
        // is limited to 15 seconds.
        HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .timeout(Duration.ofSeconds(15))
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Checked before the general status test so that 401 and 403 surface as rejection rather
        // than IOException.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new TokenRejectedException("OAuth token request rejected (" + response.statusCode() + ") at " + tokenUrl);
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("OAuth token request to " + tokenUrl + " returned HTTP " + response.statusCode());
        }
        // A body that is not JSON throws from readTree as an IOException; get yields null when
        // access_token is absent.
        JsonNode token = MAPPER.readTree(response.body()).get("access_token");
        // The token must be a non-blank JSON string; a number or object is treated as no token.
        if (token == null || !token.isTextual() || token.textValue().isBlank()) {
            throw new TokenRejectedException("OAuth token response from " + tokenUrl + " has no access_token");
        }
        return token.textValue();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
