/*
 * Queries a connection's SCIM service live, stores the resulting capabilities on the connection
 * and audits the change. The environment comes from the caller, the connection is loaded, its
 * secret is decrypted for the discovery call, and the result is handed to the refresh domain
 * service with the current time. Only if that write succeeds is the refreshed connection built and
 * an audit entry with before and after snapshots recorded.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditEvent;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditSnapshot;
import com.mineza.gamma.authorization.api.SecretCipher;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimDiscoveryRefreshDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionChangedException;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryResult;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.utils.TimeProvider;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class RefreshScimCapabilitiesUseCase {

    private final ScimConnectionRepository repository;
    private final ScimDiscoveryClient discoveryClient;
    private final ScimDiscoveryRefreshDomainService discoveryRefresh;
    private final SecretCipher secretCipher;
    private final AuthzAuditPort auditPort;

    public Output execute(Input input) {
        // The environment is taken from the caller rather than from the input, so a caller can
        // only refresh connections in its own environment.
        var environmentId = input.caller().environmentId();
        var connection = repository
            .findById(environmentId, input.connectionId())
            .orElseThrow(() -> new ScimConnectionNotFoundException(environmentId, input.connectionId()));

        var credential = connection.credential(secretCipher.decrypt(connection.secretCiphertext()));
        var result = discoveryClient.discover(connection.baseUrl(), credential);

        // The domain service decides what discovery data to store and reports whether it was
        // actually written.
        var recorded = discoveryRefresh.record(connection, result, TimeProvider.instantNow());
        // When nothing was written, the call fails with a connection-changed exception, and no
        // audit entry is recorded for a refresh that did not persist.
        if (!recorded.written()) {
            throw new ScimConnectionChangedException(connection.id());
        }
        // The refreshed connection is built in memory from the loaded connection and the recorded
        // discovery, not reloaded from the repository.
        var refreshed = connection.withDiscovery(recorded.discovery());

        // The snapshot of the loaded connection is the "before" state and the refreshed copy is
        // the "after" state of the audit entry.
        auditPort.record(
            AuthzAuditEntry.scimConnection(
                input.caller(),
                AuthzScimConnectionAuditEvent.SCIM_CONNECTION_CAPABILITIES_REFRESHED,
                connection.id(),
                AuthzScimConnectionAuditSnapshot.of(connection),
                AuthzScimConnectionAuditSnapshot.of(refreshed)
            )
        );
        // failureOf derives an optional failure text from the raw result; the raw result is also
        // returned so the caller sees the live outcome next to what was stored.
        return new Output(refreshed, ScimDiscoveryRefreshDomainService.failureOf(result), result);
    }

    public record Input(AuthzCallerContext caller, String connectionId) {}

    /**
     * @param read the live discovery outcome.
     */
    public record Output(ScimConnection connection, @Nullable String failure, ScimDiscoveryResult read) {}
}
