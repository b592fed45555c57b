/*
 * Holds a connection's security block and the operations that carry it between storage, responses
 * and the host cluster. redacted() copies it with SASL secrets nulled, withSecretsFrom() fills
 * blank secrets from an earlier block, from() maps a host cluster SecurityConfig, and validate()
 * throws KafkaExplorerConnectionException with INVALID_PARAMETERS on bad input. Each operation
 * switches over the sealed SaslMechanism types through mechanism(), which is null when no SASL
 * block is present. No operation changes this record; each returns this or a new block.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerConnectionException;

import io.gravitee.definition.model.cluster.SecurityConfig;
import io.gravitee.definition.model.cluster.SecurityProtocol;
import io.gravitee.plugin.configurations.ssl.SslOptions;

import java.util.Objects;

/**
 * The security block of a cluster connection: protocol, SASL settings and SSL options.
 * {@link #redacted()} blanks the SASL secrets it carries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ConnectionSecurity(SecurityProtocol protocol, SaslSettings sasl, SslOptions ssl) {
    public SaslMechanism mechanism() {
        return sasl == null ? null : sasl.mechanism();
    }

    /** The same block with every SASL secret blanked; non-secret SASL fields (usernames, token URLs) and the rest kept. */
    public ConnectionSecurity redacted() {
        // The explicit case null is needed because a pattern switch on a null selector otherwise
        // throws NullPointerException. Example: PLAIN with username "app" and password "pw"
        // becomes username "app", password null.
        SaslMechanism m = switch (mechanism()) {
            case null -> null;
            case PlainMechanism p -> new PlainMechanism(p.username(), null);
            case ScramMechanism s -> new ScramMechanism(s.type(), s.username(), null);
            case OauthbearerMechanism o -> new OauthbearerMechanism(o.type(), o.tokenUrl(), o.clientId(), null, o.scopes(), o.saslExtensions());
            case OauthbearerTokenMechanism t -> new OauthbearerTokenMechanism(null);
            // Rebuilt from the type alone, so any extra properties it held are not copied.
            case UnsupportedMechanism u -> new UnsupportedMechanism(u.type());
            default -> mechanism();
        };
        // With no mechanism the original sasl value is kept as is; protocol and SSL options pass
        // through unchanged.
        return new ConnectionSecurity(
            protocol,
            m == null ? sasl : new SaslSettings(m),
            ssl
        );
    }

    /**
     * Carries forward a secret the client left blank from the previous block: only blank secrets are inherited,
     * while a newly typed credential always wins. A mechanism change, or a changed OAUTHBEARER token URL,
     * invalidates the stored one.
     */
    public ConnectionSecurity withSecretsFrom(ConnectionSecurity previous) {
        // Nothing to merge when either side lacks a mechanism, including a null previous block.
        if (previous == null || previous.mechanism() == null || mechanism() == null) {
            return this;
        }
        SaslMechanism merged = switch (mechanism()) {
            // Each guard needs a previous mechanism of the same kind; otherwise default keeps the
            // new one as sent, blank secret included. Example: new PLAIN "app"/"" over stored
            // password "pw" yields "app"/"pw", while a typed "new" is kept.
            case PlainMechanism p when previous.mechanism() instanceof PlainMechanism pp ->
                isBlank(p.password()) ? new PlainMechanism(p.username(), pp.password()) : p;
            // Changing SCRAM-SHA-256 to SCRAM-SHA-512 fails the guard, so the stored password is
            // not reused.
            case ScramMechanism s when previous.mechanism() instanceof ScramMechanism ss && s.type().equals(ss.type()) ->
                isBlank(s.password()) ? new ScramMechanism(s.type(), s.username(), ss.password()) : s;
            case OauthbearerMechanism o when previous.mechanism() instanceof OauthbearerMechanism po
                && Objects.equals(o.tokenUrl(), po.tokenUrl()) ->
                isBlank(o.clientSecret())
                    ? new OauthbearerMechanism(o.type(), o.tokenUrl(), o.clientId(), po.clientSecret(), o.scopes(), o.saslExtensions())
                    : o;
            // A blank token takes the whole previous mechanism, type included.
            case OauthbearerTokenMechanism t when previous.mechanism() instanceof OauthbearerTokenMechanism pt ->
                isBlank(t.token()) ? pt : t;
            default -> mechanism();
        };
        // The identity check spots cases that returned the new mechanism itself, so no copy is
        // built.
        return merged == mechanism() ? this : new ConnectionSecurity(protocol, new SaslSettings(merged), ssl);
    }

    /** Maps the host cluster's security configuration onto this block. */
    public static ConnectionSecurity from(SecurityConfig s) {
        // A missing cluster security configuration maps to null, not to an empty block.
        if (s == null) {
            return null;
        }
        SaslMechanism m = null;
        if (s.sasl() != null && s.sasl().mechanism() != null) {
            var sm = s.sasl().mechanism();
            // A null type is switched on as an empty string, since a String switch on null throws;
            // it then falls to default as an UnsupportedMechanism with a null type. Matching is
            // case-sensitive, and OAUTHBEARER types have no case here, so both end up unsupported.
            m = switch (sm.type() == null ? "" : sm.type()) {
                case SaslMechanism.NONE -> new NoneMechanism();
                case SaslMechanism.PLAIN -> new PlainMechanism(sm.username(), sm.password());
                case SaslMechanism.SCRAM_SHA_256, SaslMechanism.SCRAM_SHA_512 ->
                    new ScramMechanism(sm.type(), sm.username(), sm.password());
                // any other mechanism is kept by type only, as unsupported
                default -> new UnsupportedMechanism(sm.type());
            };
        }
        return new ConnectionSecurity(s.protocol(), m == null ? null : new SaslSettings(m), s.ssl());
    }

    /**
     * Validates a SASL block: with {@code requireMechanismForSaslProtocol}, the protocol and mechanism must agree.
     * A present mechanism always has its credentials and control characters checked; unsupported mechanisms are rejected.
     */
    public static void validate(ConnectionSecurity s, boolean requireMechanismForSaslProtocol) {
        if (s == null) {
            return;
        }
        SaslMechanism m = s.mechanism();
        boolean saslProtocol = s.protocol() == SecurityProtocol.SASL_PLAINTEXT || s.protocol() == SecurityProtocol.SASL_SSL;
        // NONE counts as no mechanism for the protocol checks.
        boolean hasMech = m != null && !(m instanceof NoneMechanism);
        // Both agreement checks run only with the flag; without it the mechanism below is still
        // checked. Example: SASL_SSL with NONE fails here when the flag is set.
        if (requireMechanismForSaslProtocol && saslProtocol && !hasMech) {
            throw invalid("security.sasl.mechanism is required with a SASL protocol");
        }
        if (requireMechanismForSaslProtocol && !saslProtocol && hasMech) {
            throw invalid("security.sasl.mechanism requires a SASL protocol (SASL_PLAINTEXT or SASL_SSL)");
        }
        // A pattern switch statement must be exhaustive over the sealed interface, so a new
        // mechanism type needs a case here.
        switch (m) {
            case null -> {}
            case NoneMechanism n -> {}
            case PlainMechanism p -> {
                if (isBlank(p.username()) || isBlank(p.password())) {
                    throw invalid("security.sasl.mechanism.username and password are required for PLAIN");
                }
                rejectControlCharacters(p.username(), p.password());
            }
            case ScramMechanism s2 -> {
                if (isBlank(s2.username()) || isBlank(s2.password())) {
                    throw invalid("security.sasl.mechanism.username and password are required for " + s2.type());
                }
                rejectControlCharacters(s2.username(), s2.password());
            }
            case OauthbearerMechanism o -> {
                if (isBlank(o.tokenUrl()) || isBlank(o.clientId()) || isBlank(o.clientSecret())) {
                    throw invalid("security.sasl.mechanism.tokenUrl, clientId and clientSecret are required for OAUTHBEARER");
                }
                rejectControlCharacters(o.tokenUrl(), o.clientId(), o.clientSecret(), o.scopes());
                // A null list is allowed, but each entry must be non-null, with an
                // ASCII-letters-only key and a non-blank value; key "scope1" fails on its digit.
                if (o.saslExtensions() != null && o.saslExtensions().stream()
                    .anyMatch(e -> e == null || isBlank(e.extensionKey())
                        || !e.extensionKey().matches("[A-Za-z]+") || isBlank(e.extensionValue()))) {
                    throw invalid("security.sasl.mechanism.saslExtensions entries need an alphabetic key and a non-blank value");
                }
            }
            case OauthbearerTokenMechanism t -> {
                if (isBlank(t.token())) {
                    throw invalid("security.sasl.mechanism.token is required for OAUTHBEARER_TOKEN");
                }
                rejectControlCharacters(t.token());
            }
            case UnsupportedMechanism u -> throw invalid("security.sasl.mechanism type [" + u.type() + "] is not supported");
        }
    }

    /**
     * Null and whitespace-only strings both count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Rejects any value containing a control character. */
    private static void rejectControlCharacters(String...values) {
        for (String v : values) {
            // Checks each UTF-16 char below 0x20, so tab, newline and carriage return fail; null
            // values are skipped.
            if (v != null && v.chars().anyMatch(c -> c < 0x20)) {
                throw invalid("security.sasl.mechanism values must not contain control characters (check for a pasted newline)");
            }
        }
    }

    /**
     * Returned rather than thrown so call sites read throw invalid(...) and the compiler sees
     * control end there.
     */
    private static KafkaExplorerConnectionException invalid(String message) {
        return new KafkaExplorerConnectionException(message, KafkaExplorerConnectionException.Code.INVALID_PARAMETERS);
    }
}
