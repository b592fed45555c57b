package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileOrigin;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialExchangeUnsupportedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialExpiredException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialIncompatibleException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialNotUsableException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialPublisherIncompatibleException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderProjectRequiredException;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import java.time.Clock;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** The compatibility rules between a credential and the connection it authenticates. */
public final class ProviderCredentialPolicy {

    /** The credential strategies each connection type accepts, keyed by service type. */
    private static final Map<String, Set<AuthProfileStrategy>> ACCEPTED_STRATEGIES = Map.of(
        "openai-compatible", Set.of(AuthProfileStrategy.API_KEY, AuthProfileStrategy.BEARER),
        "azure-foundry", Set.of(AuthProfileStrategy.API_KEY),
        "anthropic", Set.of(AuthProfileStrategy.API_KEY),
        "gemini", Set.of(AuthProfileStrategy.API_KEY),
        "vertex-ai", Set.of(AuthProfileStrategy.API_KEY, AuthProfileStrategy.SERVICE_ACCOUNT)
    );

    /**
     * The accepted strategies narrowed per publisher, keyed by service type and then by
     * {@code Publisher.name()}, as derived from {@link ProviderConnection.VertexAi.Publisher#accepts}.
     * Only Vertex carries this layer.
     */
    private static final Map<String, Map<String, Set<AuthProfileStrategy>>> ACCEPTED_STRATEGIES_BY_PUBLISHER =
        Map.of("vertex-ai", byPublisher("vertex-ai"));

    private ProviderCredentialPolicy() {}

    /** Every accepted strategy keyed by connection type. */
    public static Map<String, Set<AuthProfileStrategy>> acceptedStrategiesByServiceType() {
        // The map is handed out directly, and Map.of keeps it unmodifiable.
        return ACCEPTED_STRATEGIES;
    }

    /** The accepted strategies narrowed per publisher, keyed by connection type. */
    public static Map<String, Map<String, Set<AuthProfileStrategy>>> acceptedStrategiesByPublisher() {
        return ACCEPTED_STRATEGIES_BY_PUBLISHER;
    }

    private static Map<String, Set<AuthProfileStrategy>> byPublisher(String serviceType) {
        // This relies on ACCEPTED_STRATEGIES being declared above
        // ACCEPTED_STRATEGIES_BY_PUBLISHER. In the other order it would still be null here and
        // class initialisation would fail.
        Set<AuthProfileStrategy> accepted = ACCEPTED_STRATEGIES.get(serviceType);
        // Every publisher gets an entry, even when its filtered set is empty.
        return Arrays.stream(ProviderConnection.VertexAi.Publisher.values())
            .collect(Collectors.toUnmodifiableMap(
                Enum::name,
                publisher -> accepted.stream().filter(publisher::accepts).collect(Collectors.toUnmodifiableSet())
            ));
    }

    public static Set<AuthProfileStrategy> acceptedStrategies(String serviceType) {
        // An unknown service type gives an empty set, so validate rejects every credential for it.
        return ACCEPTED_STRATEGIES.getOrDefault(serviceType, Set.of());
    }

    /** The strategies whose secret is applied directly as a call header. */
    private static final Set<AuthProfileStrategy> STATIC_STRATEGIES = Set.of(
        AuthProfileStrategy.API_KEY,
        AuthProfileStrategy.BEARER,
        AuthProfileStrategy.BASIC
    );

    /**
     * True when {@code connection} can authenticate a call on {@code strategy}: it applies the secret
     * directly as a header, or it exchanges it for an access token.
     */
    public static boolean canAuthenticateACall(AuthProfileStrategy strategy, ProviderConnection connection) {
        // Static strategies pass without asking the connection. Any other strategy depends on the
        // connection's token exchange.
        return STATIC_STRATEGIES.contains(strategy) || connection.exchangesForToken(strategy);
    }

    /** Rejects a strategy the connection can never authenticate a call with. */
    public static void requireCallable(AuthProfileStrategy strategy, ProviderConnection connection) {
        if (!canAuthenticateACall(strategy, connection)) {
            throw new ProviderCredentialExchangeUnsupportedException(strategy);
        }
    }

    /** Rejects a credential that does not fit this connection — a publisher it cannot serve, or a project it lacks. */
    public static void requireFitsConnection(AuthProfileRef credential, ProviderConnection connection) {
        // Any fit other than the two rejections passes.
        switch (connection.credentialFit(credential.strategy())) {
            case PUBLISHER_NEEDS_SERVICE_ACCOUNT:
                throw new ProviderCredentialPublisherIncompatibleException();
            case PROJECT_REQUIRED:
                throw new ProviderProjectRequiredException();
            default:
                return;
        }
    }

    /** Validates binding a credential to {@code connection}. */
    public static void validate(AuthProfileRef credential, ProviderConnection connection, Clock clock) {
        // Origin and expiry come first, so a system or expired credential is reported as such even
        // when its strategy also mismatches.
        validateHeld(credential, clock);

        if (!acceptedStrategies(connection.serviceType()).contains(credential.strategy())) {
            throw new ProviderCredentialIncompatibleException(
                credential.strategy(),
                connection,
                acceptedStrategies(connection.serviceType())
            );
        }
    }

    /** The checks that hold regardless of the connection: origin and expiry. */
    public static void validateHeld(AuthProfileRef credential, Clock clock) {
        // A SYSTEM credential is refused whatever its expiry.
        if (credential.origin() == AuthProfileOrigin.SYSTEM) {
            throw new ProviderCredentialNotUsableException(credential.id(), credential.origin());
        }

        // A null end-date never expires. isBefore is strict, so a credential expiring exactly now
        // still passes.
        if (credential.expiresAt() != null && credential.expiresAt().isBefore(clock.instant())) {
            throw new ProviderCredentialExpiredException(credential.id(), credential.expiresAt());
        }
    }
}
