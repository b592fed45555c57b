/*
 * Supplies a Kafka client's SASL/OAUTHBEARER login with one fixed token taken from the JAAS
 * options. configure must run before handle: it finds the first JAAS entry that carries the token
 * option, builds an immutable token object once, and stores it in the field that every later
 * handle call hands out. When the token splits into three dot-separated parts and the middle part
 * decodes as Base64url JSON, its exp and sub claims set the lifetime and principal. Otherwise
 * fixed defaults are used and the string is passed through unchanged.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.infra.domain_service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.SaslExtensions;
import org.apache.kafka.common.security.auth.SaslExtensionsCallback;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;

/**
 * {@link AuthenticateCallbackHandler} that answers a Kafka client's SASL/OAUTHBEARER
 * callbacks with the token configured on the JAAS {@code token} option, instead of
 * fetching one from an authorization server.
 * <p>
 * The token is static. The handler reads the {@code exp} and {@code sub} claims of a
 * JWT only to report a lifetime and a principal to the login layer; when the token is
 * not a JWT, it is used as an opaque secret.
 */
public class StaticOAuthBearerTokenCallbackHandler implements AuthenticateCallbackHandler {

    /**
     * JAAS option key read by configure; entries without it are skipped, and the first entry with
     * a non-null value wins.
     */
    public static final String TOKEN_OPTION = "token";

    /**
     * Shared by all instances; used only to parse the middle segment of a JWT into a tree.
     */
    private static final ObjectMapper CLAIMS_READER = new ObjectMapper();

    /**
     * Set once by configure and returned unchanged by every handle call.
     */
    private OAuthBearerToken token;

    @Override
    public void configure(final Map<String, ?> configs, final String saslMechanism, final List<AppConfigurationEntry> jaasConfigEntries) {
        // String.valueOf accepts option values that are not Strings; the order of
        // jaasConfigEntries decides which token wins when several carry one.
        final String rawToken = jaasConfigEntries
            .stream()
            .map(entry -> entry.getOptions().get(TOKEN_OPTION))
            .filter(Objects::nonNull)
            .map(String::valueOf)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Missing '" + TOKEN_OPTION + "' JAAS option"));
        this.token = staticToken(rawToken);
    }

    @Override
    public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
        for (final Callback callback : callbacks) {
            // Callbacks are answered in array order; an unknown type stops the loop with
            // UnsupportedCallbackException, and the callbacks before it stay answered.
            switch (callback) {
                case final OAuthBearerTokenCallback tokenCallback -> tokenCallback.token(token);
                // Always answers with empty extensions, so no SASL extensions are sent.
                case final SaslExtensionsCallback extensionsCallback -> extensionsCallback.extensions(new SaslExtensions(Map.of()));
                default -> throw new UnsupportedCallbackException(callback);
            }
        }
    }

    @Override
    public void close() {}

    private static OAuthBearerToken staticToken(final String rawToken) {
        final JsonNode claims = jwtClaims(rawToken);
        // exp is in epoch seconds, so an exp of 1700000000 gives 1700000000000 ms. A missing or
        // non-numeric exp, or a non-JWT token, gives Long.MAX_VALUE, and the token is then
        // reported as never expiring.
        final long lifetimeMs = claims != null && claims.path("exp").canConvertToLong()
            ? saturatedSeconds(claims.path("exp").asLong())
            : Long.MAX_VALUE;
        // Falls back to "kafka-explorer" when sub is absent or is not a JSON string.
        final String principal = claims != null && claims.path("sub").isTextual() ? claims.path("sub").asText() : "kafka-explorer";

        return new OAuthBearerToken() {
            @Override
            public String value() {
                return rawToken;
            }

            @Override
            public Set<String> scope() {
                return Set.of();
            }

            @Override
            public long lifetimeMs() {
                return lifetimeMs;
            }

            @Override
            public String principalName() {
                return principal;
            }

            @Override
            public Long startTimeMs() {
                return null;
            }
        };
    }

    /**
     * multiplyExact throws on overflow instead of wrapping to a negative value, which would
     * otherwise make the token look already expired.
     */
    private static long saturatedSeconds(final long epochSeconds) {
        try {
            return Math.multiplyExact(epochSeconds, 1000L);
        } catch (ArithmeticException overflow) {
            // An 'exp' far beyond representable epoch millis means "never in practice".
            return Long.MAX_VALUE;
        }
    }

    private static JsonNode jwtClaims(final String rawToken) {
        // "a.b.c" gives three parts; split drops trailing empty strings, so "a.b." gives two parts
        // and the token is treated as opaque.
        final String[] parts = rawToken.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            // The URL decoder rejects '+' and '/' from standard Base64, and readTree fails on
            // non-JSON; either exception makes the token opaque.
            return CLAIMS_READER.readTree(Base64.getUrlDecoder().decode(parts[1]));
        } catch (final Exception notAJwt) {
            return null;
        }
    }
}
