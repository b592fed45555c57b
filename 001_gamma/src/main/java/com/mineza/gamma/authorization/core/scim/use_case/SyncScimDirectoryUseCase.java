/*
 * Runs one sync for a connection and a run the caller supplies, using the secret decrypted from
 * the connection. The connection returned by the discovery step is the one every later step sees.
 * The run record is threaded through the steps: the import result carries it, reconcile replaces
 * it, and the sweep returns the copy that is finally marked succeeded and saved. Sync marks are
 * written against the connection's updatedAt, and a rejected write only adds a warning to the run
 * instead of failing it.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.SecretCipher;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimDirectoryImportDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimDiscoveryRefreshDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimMembershipReconcileDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimPrincipalSweepDomainService;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.model.ScimImportResult;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import io.gravitee.common.utils.TimeProvider;

/**
 * One directory sync: refreshes what the directory supports when due, imports its groups and users, reconciles
 * group membership, withdraws the principals no longer there, then stores the connection's sync marks.
 */
@UseCase
@AllArgsConstructor
public class SyncScimDirectoryUseCase {

    /**
     * Added to the run, not thrown, when markSynced reports that the marks were not stored.
     */
    static final String MARKS_NOT_STORED_WARNING =
        "The connection was edited during the run, so the run's sync marks were not stored and the next run reads everything again.";

    private final ScimDiscoveryRefreshDomainService discoveryRefresh;
    private final ScimDirectoryImportDomainService directoryImport;
    private final ScimMembershipReconcileDomainService membershipReconcile;
    private final ScimPrincipalSweepDomainService principalSweep;
    private final ScimSyncRunRepository runRepository;
    private final ScimConnectionRepository connectionRepository;
    private final SecretCipher secretCipher;

    public Output execute(Input input) {
        AuthzCallerContext caller = input.caller();
        ScimSyncRun run = input.run();
        ScimConnection connection = input.connection();
        ScimCredential credential = connection.credential(secretCipher.decrypt(connection.secretCiphertext()));
        // Later steps use the returned connection, so anything it refreshed applies to this run.
        connection = discoveryRefresh.refreshIfDue(connection, credential, TimeProvider.instantNow());

        ScimImportResult imported = directoryImport.importDirectory(caller, connection, credential, run);
        // withRun swaps in the run returned by reconcile, so the sweep receives the reconciled
        // run.
        imported = imported.withRun(membershipReconcile.reconcile(caller, connection, imported));
        ScimSyncRun swept = principalSweep.withdraw(caller, connection, imported);

        // Example: a run in any mode other than INCREMENTAL that was not truncated stores its
        // startedAt as the full-sync mark. An INCREMENTAL run, or any truncated one, passes null.
        boolean fullCompleted = run.mode() != ScimSyncMode.INCREMENTAL && !imported.truncated();
        // Passing the updatedAt the run started from lets the repository refuse the write when the
        // connection changed meanwhile, which is the case the warning describes.
        boolean marked = connectionRepository.markSynced(
            connection.environmentId(),
            connection.id(),
            connection.updatedAt(),
            imported.syncedUpTo(),
            imported.lastModifiedFrozen(),
            fullCompleted ? run.startedAt() : null
        );
        if (!marked) {
            swept = swept.addWarning(MARKS_NOT_STORED_WARNING);
        }
        // The finish time is read here, after all steps, and the saved run is what the caller gets
        // back.
        return new Output(runRepository.save(swept.succeed(TimeProvider.instantNow())));
    }

    public record Input(AuthzCallerContext caller, ScimConnection connection, ScimSyncRun run) {}

    public record Output(ScimSyncRun run) {}
}
