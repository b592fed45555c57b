package com.mineza.gamma.authorization.infra.service_provider;

import com.mineza.gamma.authorization.core.scim.exception.ScimAuthCredentialInvalidException;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/// The value of a SCIM connection's auth header.
///
/// @param name  the real HTTP header name
/// @param value the full header value, scheme included
record ScimAuthHeader(String name, String value) {

    /// Headers the JDK HTTP client sets itself and does not let a caller set.
    private static final Set<String> JDK_RESTRICTED_NAMES = Set.of(
        "connection", "content-length", "expect", "host", "upgrade");

    static ScimAuthHeader of(ScimCredential credential) {
        return switch (credential.type()) {
            case BEARER -> bearer(credential.secret());
            case BASIC -> new ScimAuthHeader(
                "Authorization",
                "Basic " + base64(credential.principal() + ":" + credential.secret()));
            case HEADER -> new ScimAuthHeader(
                requireText(credential.principal()),
                headerValue(credential));
            // An OAuth2 credential gets its header from `bearer` once a token is fetched.
            case OAUTH2_CLIENT_CREDENTIALS -> throw new IllegalStateException(
                "an OAuth2 credential carries no header until a token is fetched");
        };
    }

    static ScimAuthHeader bearer(String accessToken) {
        return new ScimAuthHeader("Authorization", "Bearer " + accessToken);
    }

    /// Why this credential cannot authenticate a request, or `null` when it can.
    ///
    /// Every type is checked for the field it depends on. The message never contains the secret.
    static @Nullable String refusal(ScimCredential credential) {
        // Checked first, so the branches below can call `requireText` without it throwing.
        if (credential.type().needsPrincipal() && credential.principal() == null) {
            return ScimAuthCredentialInvalidException.principalRequired(credential.type()).getMessage();
        }
        return switch (credential.type()) {
            // Only the secret needs checking; the "Bearer " prefix is always header-safe.
            case BEARER -> ScimHttp.isHeaderValueSafe(credential.secret()) ? null : ScimHttp.BAD_CREDENTIAL;
            case BASIC -> basicRefusal(credential);
            case HEADER -> customHeaderRefusal(credential);
            case OAUTH2_CLIENT_CREDENTIALS -> oauth2Refusal(credential);
        };
    }

    /**
     * The password needs no header check: the base64 value is always printable ASCII.
     */
    private static @Nullable String basicRefusal(ScimCredential credential) {
        // Basic splits user and password on the first colon, so a colon in the username would be read as
        // the start of the password.
        return requireText(credential.principal()).indexOf(':') >= 0 ? ScimHttp.BAD_BASIC_USERNAME : null;
    }

    /**
     * The secret is not checked here; the fetched token is checked when it arrives.
     */
    private static @Nullable String oauth2Refusal(ScimCredential credential) {
        return credential.tokenEndpoint() == null || credential.tokenEndpoint().isBlank()
            ? ScimAuthCredentialInvalidException.tokenEndpointRequired().getMessage()
            : null;
    }

    private static @Nullable String customHeaderRefusal(ScimCredential credential) {
        String name = requireText(credential.principal());
        if (!ScimHttp.isHeaderNameSafe(name)) {
            return ScimHttp.badHeaderName(name);
        }
        // The JDK HTTP client sets these headers itself and refuses a caller-supplied one.
        if (JDK_RESTRICTED_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
            return ScimHttp.restrictedHeaderName(name);
        }
        // Checks the full value, prefix included.
        return ScimHttp.isHeaderValueSafe(headerValue(credential)) ? null : ScimHttp.BAD_CREDENTIAL;
    }

    private static String headerValue(ScimCredential credential) {
        String prefix = credential.valuePrefix();
        // A blank prefix is dropped, so no leading space is sent. Example: prefix "Token" and
        // secret "abc" give "Token abc".
        return prefix == null || prefix.isBlank() ? credential.secret() : prefix + " " + credential.secret();
    }

    private static String base64(String raw) {
        return Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rejects only null; an empty name gets through here and fails the header-name check.
     */
    private static String requireText(@Nullable String value) {
        if (value == null) {
            throw new IllegalStateException("the credential names no principal");
        }
        return value;
    }
}
