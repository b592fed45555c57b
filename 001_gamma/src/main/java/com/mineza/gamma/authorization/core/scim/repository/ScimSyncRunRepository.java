/*
 * Persistence contract for sync and purge runs, addressed by environment and run id. Cancelling
 * only sets a flag through requestCancel; the work checks isCancelRequested itself, as the
 * membership reconcile does before each batch. CancelScimSyncUseCase treats a false result from
 * requestCancel the same as finding no running run.
 */
package com.mineza.gamma.authorization.core.scim.repository;

import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRunFilter;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;

import java.util.Map;
import java.util.Optional;

/** Stores SCIM sync and purge runs. */
public interface ScimSyncRunRepository {
    ScimSyncRun save(ScimSyncRun run);

    boolean claimTerminalAudit(String environmentId, String runId);

    boolean requestCancel(String environmentId, String runId);

    /**
     * Polled during a run; a true answer makes the membership reconcile throw
     * ScimSyncCanceledException before its next upsert.
     */
    boolean isCancelRequested(String environmentId, String runId);

    Optional<ScimSyncRun> findLatest(String environmentId, String connectionId);

    Map<String, ScimSyncRun> findLatestPerConnection(String environmentId);

    Optional<ScimSyncRun> findRunning(String environmentId, String connectionId);

    PagedResult<ScimSyncRun> findPage(String environmentId, ScimSyncRunFilter filter, Pageable pageable);

    Optional<ScimSyncRun> findById(String environmentId, String runId);

    int deleteByConnection(String environmentId, String connectionId);

    int pruneKeepingLatest(String environmentId, String connectionId, int keep);
}
