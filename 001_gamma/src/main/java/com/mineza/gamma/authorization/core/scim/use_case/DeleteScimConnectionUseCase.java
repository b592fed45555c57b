/*
 * Removes a connection and what hangs off it, in a fixed order within the caller's environment. A
 * running sync run is first asked to cancel, then the principal sweep withdraws every principal of
 * the connection, then the connection's runs are deleted, and only then is the connection itself
 * deleted. No step therefore needs a connection that is already gone. The deletion is audited with
 * the connection as loaded as the before-state and no after-state.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditEvent;
import com.mineza.gamma.authorization.api.AuthzScimConnectionAuditSnapshot;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimPrincipalSweepDomainService;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/**
 * Deletes a connection: stops a run in flight, deactivates the principals it imported, then removes its runs and
 * itself. A connection already gone is not an error.
 */
@UseCase
@AllArgsConstructor
public class DeleteScimConnectionUseCase {

    private final ScimConnectionRepository connectionRepository;
    private final ScimSyncRunRepository runRepository;
    private final AuthzAuditPort auditPort;
    private final ScimPrincipalSweepDomainService principalSweep;

    public Output execute(Input input) {
        String environmentId = input.caller().environmentId();
        // A missing connection returns deleted=false at once, with no cancel, sweep or audit.
        ScimConnection connection = connectionRepository.findById(environmentId, input.id()).orElse(null);
        if (connection == null) {
            return new Output(false);
        }
        runRepository.findRunning(environmentId, connection.id()).ifPresent(run -> runRepository.requestCancel(environmentId, run.id()));
        principalSweep.withdrawAll(input.caller(), connection);
        runRepository.deleteByConnection(environmentId, connection.id());
        // deleteById can still report false if the row vanished in between. The audit below is
        // recorded either way, and the output carries that flag.
        boolean deleted = connectionRepository.deleteById(environmentId, connection.id());
        auditPort.record(
            AuthzAuditEntry.scimConnection(
                input.caller(),
                AuthzScimConnectionAuditEvent.SCIM_CONNECTION_DELETED,
                connection.id(),
                AuthzScimConnectionAuditSnapshot.of(connection),
                null
            )
        );
        return new Output(deleted);
    }

    public record Input(AuthzCallerContext caller, String id) {}

    public record Output(boolean deleted) {}
}
