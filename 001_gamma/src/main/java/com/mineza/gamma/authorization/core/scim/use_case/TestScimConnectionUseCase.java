/*
 * Checks whether a directory is reachable and accepts a credential, without creating a connection
 * or changing its settings. The credential is built from the input fields and takes its secret
 * from the supplied token. When no token is given, it takes the secret from the stored connection
 * named by connectionId. A probe then counts entries against the applied sync limit, and only a
 * reachable, authorized directory is also asked for its capabilities. Tests against a stored
 * connection are audited; tests of a directory with no connection leave no audit entry.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditEvent;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditSnapshot;
import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.api.SecretCipher;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimDiscoveryRefreshDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimAuthCredentialInvalidException;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimConfigValues;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimProbeClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimProbeResult;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.utils.TimeProvider;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Probes a directory with the given settings. Without a token the stored connection's token is used (only for its
 * own directory), and what the directory supports is then stored on that connection.
 */
@UseCase
@AllArgsConstructor
public class TestScimConnectionUseCase {

    private final ScimConnectionRepository connectionRepository;
    private final ScimProbeClient probeClient;
    private final ScimDiscoveryClient discoveryClient;
    private final ScimDiscoveryRefreshDomainService discoveryRefresh;
    private final SecretCipher secretCipher;
    private final AuthzAuditPort auditPort;
    private final ScimConfigValues config;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.baseUrl(), "baseUrl");
        String environmentId = input.caller().environmentId();
        ScimAuthType authType = ScimConnection.authTypeOrDefault(input.authType());
        // The token endpoint is kept only for auth types that need one; for other types any
        // supplied value is dropped.
        String tokenEndpoint = authType.needsTokenEndpoint() ? ScimConnection.authFieldOrNull(input.tokenEndpoint()) : null;

        ScimConnection stored = null;
        // A blank connectionId counts as none. An unknown one throws
        // ScimConnectionNotFoundException before anything is probed.
        if (input.connectionId() != null && !input.connectionId().isBlank()) {
            stored = connectionRepository
                .findById(environmentId, input.connectionId())
                .orElseThrow(() -> new ScimConnectionNotFoundException(environmentId, input.connectionId()));
        }
        // A null Optional is treated like an empty one, so a caller may omit the token either way.
        Optional<String> token = input.token() == null ? Optional.empty() : input.token();
        String secret;
        if (token.isPresent()) {
            secret = token.get();
        } else if (stored != null) {
            // Before the stored secret is decrypted, the stored connection checks that it may be
            // reused with the new auth type, base URL and token endpoint.
            stored.requireStoredSecretReusableFor(authType, input.baseUrl(), tokenEndpoint);
            secret = secretCipher.decrypt(stored.secretCiphertext());
        } else {
            throw new ScimAuthCredentialInvalidException("a token is needed to test a directory that no connection holds yet");
        }
        // These checks run after the secret is resolved. With neither a token nor a connection,
        // the token error is reported rather than a missing principal or endpoint.
        if (authType.needsPrincipal() && ScimConnection.authFieldOrNull(input.authPrincipal()) == null) {
            throw ScimAuthCredentialInvalidException.principalRequired(authType);
        }
        // tokenEndpoint was already nulled for types without one, so this only fires when a type
        // that needs an endpoint got none that authFieldOrNull kept.
        if (authType.needsTokenEndpoint() && tokenEndpoint == null) {
            throw ScimAuthCredentialInvalidException.tokenEndpointRequired();
        }
        // The token scope, like the endpoint, is kept only for auth types that need a token
        // endpoint.
        ScimCredential credential = new ScimCredential(
            authType,
            ScimConnection.authFieldOrNull(input.authPrincipal()),
            ScimConnection.authFieldOrNull(input.authValuePrefix()),
            secret,
            tokenEndpoint,
            authType.needsTokenEndpoint() ? ScimConnection.authFieldOrNull(input.tokenScope()) : null
        );

        ScimProbeResult result = probeClient.probe(input.baseUrl(), credential, ScimConnection.scopeOrDefault(input.scope()));
        int appliedLimit = ScimConnection.syncLimitOrDefault(input.syncLimit(), config.maxEntities());
        // The comparison is strictly greater: with a limit of 500, a count of 500 is within it and
        // 501 is over.
        boolean overLimit = result.countedAtLeast() > appliedLimit;

        ScimDiscoveryResult discovery = null;
        // Discovery runs only after a reachable, authorized probe; otherwise the output's
        // discovery stays null.
        if (result.reachable() && result.authorized()) {
            discovery = discoveryClient.discover(input.baseUrl(), credential);
            // Findings are written to the connection only when its stored secret was used, since a
            // supplied token may not be the connection's own.
            if (stored != null && token.isEmpty()) {
                discoveryRefresh.record(stored, discovery, TimeProvider.instantNow());
            }
        }
        if (stored != null) {
            // The snapshot comes from the connection as loaded, before any discovery record, and
            // sits in the after slot with no before-state.
            auditPort.record(
                AuthzAuditEntry.scimConnection(
                    input.caller(),
                    AuthzScimConnectionAuditEvent.SCIM_CONNECTION_TESTED,
                    stored.id(),
                    null,
                    AuthzScimConnectionAuditSnapshot.of(stored)
                )
            );
        }
        return new Output(result, overLimit, appliedLimit, discovery);
    }

    /**
     * An empty token means the stored connection's secret is reused, which only works together
     * with a connectionId.
     */
    public record Input(
        AuthzCallerContext caller,
        String baseUrl,
        @Nullable ScimAuthType authType,
        @Nullable String authPrincipal,
        @Nullable String authValuePrefix,
        @Nullable String tokenEndpoint,
        @Nullable String tokenScope,
        Optional<String> token,
        @Nullable String connectionId,
        int syncLimit,
        @Nullable ScimSyncScope scope
    ) {}

    public record Output(ScimProbeResult result, boolean overLimit, int appliedLimit, @Nullable ScimDiscoveryResult discovery) {}
}
