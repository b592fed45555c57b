/*
 * Deactivates principals of a connection's source after an import, or all of them. withdraw first
 * works out which entity types may be swept for absence. If there are none, or the connection does
 * not deactivate absent entities, it deactivates only the principals the import reported inactive.
 * Otherwise it pages through principals by entity id and picks those listed inactive or not seen
 * in a covered type. Each batch passes through a Sweep, which checks the deadline and
 * cancellation, deactivates, adds to a running count, records the changes and saves the run.
 * withdrawAll deactivates every matching principal with no run, checks or count.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityBulkUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncCanceledException;
import com.mineza.gamma.authorization.core.scim.model.ScimChangeReason;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimImportResult;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@DomainService
public class ScimPrincipalSweepDomainService {

    private final AuthzEntityRepository entityRepository;
    private final EntityBulkUpsertDomainService bulkUpsert;
    private final ScimSyncRunRepository runRepository;
    /**
     * Largest number of entities deactivated in one call.
     */
    private final int batchSize;

    public ScimPrincipalSweepDomainService(
        final AuthzEntityRepository entityRepository,
        final EntityBulkUpsertDomainService bulkUpsert,
        final ScimSyncRunRepository runRepository,
        final int batchSize
    ) {
        this.entityRepository = entityRepository;
        this.bulkUpsert = bulkUpsert;
        this.runRepository = runRepository;
        this.batchSize = batchSize;
    }

    public ScimSyncRun withdraw(final AuthzCallerContext caller, final ScimConnection connection, final ScimImportResult imported) {
        final Sweep sweep = new Sweep(imported.run());
        final Set<String> absentTypes = absentTypes(imported);
        // Without a sweep of absent entities, only the entities the import reported inactive are deactivated
        if (absentTypes.isEmpty() || !connection.deactivateAbsent()) {
            sweep.withdraw(caller, inactiveOwned(connection, imported));
            return sweep.run;
        }
        // Principals of the connection's source with the last filter criterion set to TRUE.
        final AuthzEntityFilter filter = new AuthzEntityFilter(
            AuthzEntityKind.PRINCIPAL,
            connection.source(),
            null,
            null,
            null,
            Boolean.TRUE
        );
        final List<AuthzEntity> batch = new ArrayList<>();
        String after = null;
        while (true) {
            final List<AuthzEntity> page = entityRepository.findAfterEntityId(
                connection.environmentId(),
                filter,
                after,
                1000
            );
            for (final AuthzEntity owned : page) {
                // The selection is made per entity, but batching happens after every entity, as in
                // a flush that triggers mid-page.
                if (shouldWithdraw(owned, imported, absentTypes)) {
                    batch.add(owned);
                }
                if (batch.size() >= batchSize) {
                    sweep.withdraw(caller, batch);
                    batch.clear();
                }
            }
            // A page shorter than 1000 ends the scan; the remaining batch is flushed, and Sweep
            // ignores it if it is empty.
            if (page.size() < 1000) {
                sweep.withdraw(caller, batch);
                return sweep.run;
            }
            after = page.get(page.size() - 1).entityId();
        }
    }

    /**
     * Unlike withdraw, this checks no deadline or cancellation, saves no run and ignores the count
     * returned by syncDeactivate.
     */
    public void withdrawAll(final AuthzCallerContext caller, final ScimConnection connection) {
        final AuthzEntityFilter filter = new AuthzEntityFilter(
            AuthzEntityKind.PRINCIPAL,
            connection.source(),
            null,
            null,
            null,
            Boolean.TRUE
        );
        final List<AuthzEntity> batch = new ArrayList<>();
        String after = null;
        while (true) {
            final List<AuthzEntity> page = entityRepository.findAfterEntityId(
                connection.environmentId(),
                filter,
                after,
                1000
            );
            for (final AuthzEntity owned : page) {
                batch.add(owned);
                if (batch.size() >= batchSize) {
                    // Passes a copy because the batch list is cleared right after.
                    bulkUpsert.syncDeactivate(caller, List.copyOf(batch));
                    batch.clear();
                }
            }
            if (page.size() < 1000) {
                if (!batch.isEmpty()) {
                    bulkUpsert.syncDeactivate(caller, List.copyOf(batch));
                }
                return;
            }
            after = page.get(page.size() - 1).entityId();
        }
    }

    /**
     * A truncated import gives no types, so absence is never trusted. Any mode other than
     * INCREMENTAL gives every covered type. INCREMENTAL drops "User", so an incremental import
     * covering User and Group sweeps only absent groups.
     */
    private static Set<String> absentTypes(final ScimImportResult imported) {
        if (imported.truncated()) {
            return Set.of();
        }
        if (imported.run().mode() != ScimSyncMode.INCREMENTAL) {
            return imported.coveredEntityTypes();
        }
        return imported.coveredEntityTypes().stream().filter(type -> !type.equals("User")).collect(Collectors.toSet());
    }

    /**
     * An entity of an uncovered type is never withdrawn. One listed inactive is withdrawn even if
     * its type is not absent-eligible. Otherwise it goes only if its type is absent-eligible and
     * its id was not seen, so an unseen User in an incremental run is kept.
     */
    private static boolean shouldWithdraw(final AuthzEntity owned, final ScimImportResult imported, final Set<String> absentTypes) {
        if (!imported.coveredEntityTypes().contains(owned.entityType())) {
            return false;
        }
        if (imported.inactiveEntityIds().contains(owned.entityId())) {
            return true;
        }
        return absentTypes.contains(owned.entityType()) && !imported.seenEntityIds().contains(owned.entityId());
    }

    /**
     * Loads the ids reported inactive and keeps only the active principals from this source; an
     * empty id set skips the repository call.
     */
    private List<AuthzEntity> inactiveOwned(final ScimConnection connection, final ScimImportResult imported) {
        if (imported.inactiveEntityIds().isEmpty()) {
            return List.of();
        }
        return entityRepository
            .findByEntityIds(connection.environmentId(), imported.inactiveEntityIds())
            .stream()
            .filter(e -> e.active() && e.kind() == AuthzEntityKind.PRINCIPAL && connection.source().equals(e.source()))
            .toList();
    }

    private final class Sweep {

        private ScimSyncRun run;
        /**
         * Running total across all batches of this call; each saved run gets the total so far, not
         * just the batch's count.
         */
        private long deactivated;

        private Sweep(final ScimSyncRun run) {
            this.run = run;
        }

        private void withdraw(final AuthzCallerContext caller, final List<AuthzEntity> doomed) {
            if (doomed.isEmpty()) {
                return;
            }
            // Deadline and cancellation are checked before each batch, so entities already
            // deactivated stay so when a later batch throws.
            run.requireBeforeDeadline();
            if (runRepository.isCancelRequested(run.environmentId(), run.id())) {
                throw new ScimSyncCanceledException(run.connectionId());
            }
            // Adds the count that syncDeactivate returns, which need not equal the batch size.
            deactivated += bulkUpsert.syncDeactivate(caller, List.copyOf(doomed));
            ScimSyncRun withCount = run.withDeactivated(deactivated);
            for (final AuthzEntity entity : doomed) {
                withCount = withCount.addChanged(ScimDirectoryImportDomainService.changedEntity(entity,
                    ScimChangeReason.DEACTIVATED));
            }
            run = runRepository.save(withCount);
        }
    }
}
