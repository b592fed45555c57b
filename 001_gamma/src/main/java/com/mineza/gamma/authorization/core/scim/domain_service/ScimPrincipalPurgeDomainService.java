/*
 * Deletes every principal that belongs to a connection's source in its environment and records the
 * progress on the sync run. Users are purged unless the scope is GROUPS, and groups unless the
 * scope is USERS; with any other scope, users are purged first and groups second. A Purge object
 * holds the per-call state. It pages through principals by entity id and groups those of the
 * requested type into batches. Before each non-empty batch it checks that the run should still go
 * on, and it clears the connection's synced-up-to marker once. Each batch is deleted through the
 * cascade service, and the run is saved after each batch.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCascadeDomainService;
import com.mineza.gamma.authorization.core.entity.model.AuthzCascadeResult;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.scim.exception.ScimConnectionEnabledException;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncCanceledException;
import com.mineza.gamma.authorization.core.scim.model.ScimChangeReason;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.List;

@DomainService
public class ScimPrincipalPurgeDomainService {

    private final AuthzEntityRepository entityRepository;
    private final EntityCascadeDomainService cascade;
    private final ScimSyncRunRepository runRepository;
    private final ScimConnectionRepository connectionRepository;
    /**
     * Largest number of entities deleted together; it is also passed to the cascade when a group
     * is deleted.
     */
    private final int batchSize;

    public ScimPrincipalPurgeDomainService(
        final AuthzEntityRepository entityRepository,
        final EntityCascadeDomainService cascade,
        final ScimSyncRunRepository runRepository,
        final ScimConnectionRepository connectionRepository,
        final int batchSize
    ) {
        this.entityRepository = entityRepository;
        this.cascade = cascade;
        this.runRepository = runRepository;
        this.connectionRepository = connectionRepository;
        this.batchSize = batchSize;
    }

    public ScimSyncRun purge(final AuthzCallerContext caller, final ScimConnection connection, final ScimSyncRun run) {
        final Purge purge = new Purge(caller, connection, run);
        if (run.scope() != ScimSyncScope.GROUPS) {
            purge.deleteAll("User");
        }
        if (run.scope() != ScimSyncScope.USERS) {
            purge.deleteAll("Group");
        }
        // The returned run is the copy from the last save, or the input run if nothing was
        // deleted.
        return purge.run;
    }

    /**
     * Per-call state; run is replaced by the repository's saved copy after each batch, so counts
     * carry from users on to groups.
     */
    private final class Purge {

        private final AuthzCallerContext caller;
        private final ScimConnection connection;
        private ScimSyncRun run;
        /**
         * Keeps clearSyncedUpTo to one repository call per purge, however many batches there are.
         */
        private boolean syncedUpToCleared;

        private Purge(final AuthzCallerContext caller, final ScimConnection connection, final ScimSyncRun run) {
            this.caller = caller;
            this.connection = connection;
            this.run = run;
        }

        private void deleteAll(final String entityType) {
            // Selects principals of the connection's source; the entity type is matched in memory
            // below.
            final AuthzEntityFilter filter = new AuthzEntityFilter(
                AuthzEntityKind.PRINCIPAL,
                connection.source(),
                null,
                null,
                null,
                null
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
                    if (entityType.equals(owned.entityType())) {
                        batch.add(owned);
                    }
                    // The size check runs after every entity, so a batch is flushed as soon as it
                    // reaches batchSize, even partway through a page.
                    if (batch.size() >= batchSize) {
                        delete(batch);
                        batch.clear();
                    }
                }
                // A short page is the last one: 2500 matching principals come back as 1000, 1000
                // and 500, and the third page ends the loop. With exactly 2000, a further empty
                // page is fetched first.
                if (page.size() < 1000) {
                    delete(batch);
                    return;
                }
                // Keyset paging: the next query resumes after the last id of this page.
                after = page.get(page.size() - 1).entityId();
            }
        }

        private void delete(final List<AuthzEntity> doomed) {
            // An empty batch skips the checks, the marker clearing and the save.
            if (doomed.isEmpty()) {
                return;
            }
            requireStillWanted();
            // Runs after the checks pass but before the first deletion.
            clearSyncedUpTo();
            long deleted = run.deleted();
            ScimSyncRun next = run;
            for (final AuthzEntity entity : doomed) {
                final AuthzCascadeResult result = "Group".equals(entity.entityType())
                    ? cascade.deletePrincipal(caller, entity.entityId(), batchSize)
                    : cascade.delete(caller, entity.entityId());
                // Counts every id the cascade reports, dependents included, so one group whose
                // cascade returns 4 ids adds 4 to deleted.
                deleted += result.deletedEntityIds().size();
                next = next.addChanged(ScimDirectoryImportDomainService.changedEntity(entity, ScimChangeReason.DELETED));
            }
            // The deleted count and the changed entries are written together with processed, which
            // is set to the same total.
            run = runRepository.save(next.withDeleted(deleted).toBuilder().processed(deleted).build());
        }

        private void clearSyncedUpTo() {
            if (syncedUpToCleared) {
                return;
            }
            connectionRepository.clearSyncedUpTo(connection.environmentId(), connection.id());
            syncedUpToCleared = true;
        }

        private void requireStillWanted() {
            run.requireBeforeDeadline();
            if (runRepository.isCancelRequested(run.environmentId(), run.id())) {
                throw new ScimSyncCanceledException(run.connectionId());
            }
            // A connection that can no longer be found counts as disabled, so the purge goes on.
            final boolean enabled = connectionRepository
                .findById(connection.environmentId(), connection.id())
                .map(ScimConnection::enabled)
                .orElse(false);
            if (enabled) {
                throw new ScimConnectionEnabledException(connection.id());
            }
        }
    }
}
