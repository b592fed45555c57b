/*
 * Marks the running sync on a connection for cancellation. It first checks that the connection
 * exists in the caller's environment and finds its running run. It then flags the cancel through
 * the repository and reloads the run so the output reflects the flag. Finally it records the
 * request in the audit. Stopping itself happens later, wherever the run polls isCancelRequested.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimSyncAuditDomainService;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionNotFoundException;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncNotRunningException;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/** Asks the run in flight on a connection to stop; the runner stops it at its next check. */
@UseCase
@AllArgsConstructor
public class CancelScimSyncUseCase {

    private final ScimConnectionRepository connectionRepository;
    private final ScimSyncRunRepository runRepository;
    private final ScimSyncAuditDomainService syncAudit;

    public Output execute(Input input) {
        String environmentId = input.caller().environmentId();
        String connectionId = input.connectionId();
        // The lookup only guards existence; an unknown connection fails with not-found before any
        // run is queried.
        connectionRepository
            .findById(environmentId, connectionId)
            .orElseThrow(() -> new ScimConnectionNotFoundException(environmentId, connectionId));
        ScimSyncRun running = runRepository
            .findRunning(environmentId, connectionId)
            .orElseThrow(() -> new ScimSyncNotRunningException(connectionId));
        // A false answer is reported as not running, the same as when no running run was found.
        if (!runRepository.requestCancel(environmentId, running.id())) {
            throw new ScimSyncNotRunningException(connectionId);
        }
        // Reloaded to return the state after the flag; if the run can no longer be found, the copy
        // read earlier is returned instead.
        ScimSyncRun run = runRepository.findById(environmentId, running.id()).orElse(running);
        syncAudit.recordCancelRequested(input.caller(), run);
        return new Output(run);
    }

    public record Input(AuthzCallerContext caller, String connectionId) {}

    public record Output(ScimSyncRun run) {}
}
