/*
 * Writes audit entries for SCIM sync runs through the audit port, skipping system callers. Start
 * and cancel-request events use the current caller and the run as given. The terminal event
 * reloads the run, derives the event from its kind and status, attributes it to the user who
 * triggered it, and is written only after the repository claim succeeds.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzScimSyncRunAuditEvent;
import com.mineza.gamma.authorization.api.AuthzScimSyncRunAuditSnapshot;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.DomainService;

import lombok.RequiredArgsConstructor;

@DomainService
@RequiredArgsConstructor
public class ScimSyncAuditDomainService {

    private final AuthzAuditPort auditPort;
    private final ScimSyncRunRepository runRepository;

    public void recordStarted(final AuthzCallerContext caller, final ScimSyncRun run) {
        recordBy(caller, AuthzScimSyncRunAuditEvent.startedOf(run.kind()), run);
    }

    public void recordCancelRequested(final AuthzCallerContext caller, final ScimSyncRun run) {
        recordBy(caller, AuthzScimSyncRunAuditEvent.cancelRequestedOf(run.kind()), run);
    }

    /**
     * The snapshot is taken from the run object passed in, not reloaded.
     */
    private void recordBy(final AuthzCallerContext caller, final AuthzScimSyncRunAuditEvent event, final ScimSyncRun run) {
        if (caller.isSystem()) {
            return;
        }
        auditPort.record(AuthzAuditEntry.scimSyncRun(caller, event, run.id(), null, AuthzScimSyncRunAuditSnapshot.of(run)));
    }

    // Records the terminal audit event of a run, attributed to the user who triggered it
    public void recordFinished(final String organizationId, final String environmentId, final String runId) {
        // Reloading picks up the status saved just before, such as a failed or timed-out run from
        // the start service; an unknown run is silently skipped.
        final ScimSyncRun run = runRepository.findById(environmentId, runId).orElse(null);
        if (run == null) {
            return;
        }
        final AuthzScimSyncRunAuditEvent event = AuthzScimSyncRunAuditEvent.terminalOf(run.kind(), run.status());
        if (event == null) {
            return; // no terminal event for this status
        }
        // The initiator comes from the run's triggeredBy, not from whoever reports the end.
        final AuthzCallerContext initiator = AuthzCallerContext.ofUser(organizationId, run.environmentId(), run.triggeredBy());
        if (initiator.isSystem()) {
            return; // system-triggered runs are not audited
        }
        // Only the caller that claims the terminal audit records it
        if (!runRepository.claimTerminalAudit(run.environmentId(), run.id())) {
            return;
        }
        auditPort.record(AuthzAuditEntry.scimSyncRun(initiator, event, run.id(), null, AuthzScimSyncRunAuditSnapshot.of(run)));
    }
}
