/*
 * Runs after a directory import and aligns the group parents of users the import itself did not
 * write. It pages through the connection source's principal entities by entity id. For each
 * remaining user it compares the stored group parents with the group ids the import read for that
 * user's SCIM id. Users that differ become full replace commands, collected into batches. Each
 * batch checks the deadline and the cancel flag, is upserted, and its written entities are added
 * to the run, which is saved; the last saved run is returned.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityBulkUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncCanceledException;
import com.mineza.gamma.authorization.core.scim.model.ScimAttributeMapping;
import com.mineza.gamma.authorization.core.scim.model.ScimChangeReason;
import com.mineza.gamma.authorization.core.scim.model.ScimChangedEntity;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimImportResult;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings the group parents of the users this run did not write (an incremental run reads only changed
 * users) in line with the group memberships the run read.
 */
@DomainService
public class ScimMembershipReconcileDomainService {

    /**
     * Rows read per repository page; independent of batchSize, which only governs how many replace
     * commands go into one upsert.
     */
    private static final int PAGE = 1000;

    private final AuthzEntityRepository entityRepository;
    private final EntityBulkUpsertDomainService bulkUpsert;
    private final ScimSyncRunRepository runRepository;
    private final int batchSize;

    public ScimMembershipReconcileDomainService(
        AuthzEntityRepository entityRepository,
        EntityBulkUpsertDomainService bulkUpsert,
        ScimSyncRunRepository runRepository,
        int batchSize
    ) {
        this.entityRepository = entityRepository;
        this.bulkUpsert = bulkUpsert;
        this.runRepository = runRepository;
        // A zero or negative setting becomes 1, meaning one upsert per changed user.
        this.batchSize = Math.max(1, batchSize);
    }

    public ScimSyncRun reconcile(AuthzCallerContext caller, ScimConnection connection, ScimImportResult imported) {
        ScimSyncRun run = imported.run();
        // A truncated import may not hold every membership, and a user missing from
        // groupIdsByUserScimId would lose all group parents, so nothing is reconciled then; any
        // scope other than BOTH also returns the run unchanged.
        if (imported.truncated() || connection.scope() != ScimSyncScope.BOTH) {
            return run;
        }
        // Only principals of this connection's source are read; the user entity type is checked
        // per entity in reconciled.
        AuthzEntityFilter filter = new AuthzEntityFilter(AuthzEntityKind.PRINCIPAL, connection.source(), null, null, null, Boolean.TRUE);
        List<CreateOrReplaceAuthzEntityCommand> batch = new ArrayList<>();
        // Keyset cursor: null starts at the first entity id, then it holds the last id of the
        // previous page.
        String after = null;
        while (true) {
            List<AuthzEntity> page = entityRepository.findAfterEntityId(connection.environmentId(), filter, after, PAGE);
            for (AuthzEntity user : page) {
                CreateOrReplaceAuthzEntityCommand command = reconciled(user, imported);
                if (command != null) {
                    batch.add(command);
                }
                // Flushes as soon as the batch is full; write clears the list and returns the
                // saved run, which replaces run so later batches add to it.
                if (batch.size() >= batchSize) {
                    run = write(caller, run, batch);
                }
            }
            // A short page is the last one. With 2500 principals the pages are 1000, 1000 and 500,
            // and the third ends the loop. With exactly 2000 a third, empty page is read first.
            // The final partial batch is flushed here; an empty batch returns the run unchanged.
            if (page.size() < PAGE) {
                return write(caller, run, batch);
            }
            after = page.get(page.size() - 1).entityId();
        }
    }

    /** The user with the groups the directory now lists, or null when nothing changes. */
    private static CreateOrReplaceAuthzEntityCommand reconciled(AuthzEntity user, ScimImportResult imported) {
        // Skips entities of other types, users the import wrote itself and users it marked
        // inactive, so only users the import left alone are touched.
        if (!ScimDirectoryImportDomainService.USER_ENTITY_TYPE.equals(user.entityType())
            || imported.writtenUserEntityIds().contains(user.entityId())
            || imported.inactiveEntityIds().contains(user.entityId())) {
            return null;
        }
        Object scimId = user.attributes().get(ScimAttributeMapping.SCIM_ID);
        // The SCIM id attribute is looked up by its toString. A user without that attribute, or
        // not in the map, gets an empty group set, so all its group parents would be removed.
        Set<String> groups = scimId == null ? Set.of() : imported.groupIdsByUserScimId().getOrDefault(scimId.toString(), Set.of());
        List<EntityRef> parents = new ArrayList<>();
        Set<String> current = new LinkedHashSet<>();
        // Splits the parents: group-type refs are collected as ids for comparison, and every other
        // parent is kept as is.
        for (EntityRef parent : user.parents()) {
            if (ScimDirectoryImportDomainService.GROUP_ENTITY_TYPE.equals(parent.entityType())) {
                current.add(parent.entityId());
            } else {
                parents.add(parent);
            }
        }
        // Set equality ignores order, so stored groups {a, b} against read groups {b, a} gives
        // null and no write.
        if (current.equals(groups)) {
            return null;
        }
        // The kept non-group parents stay first, followed by refs built from the ids the directory
        // listed.
        parents.addAll(ScimDirectoryImportDomainService.groupRefs(groups));
        // All other fields are copied from the stored entity, so the replace changes only parents.
        return new CreateOrReplaceAuthzEntityCommand(
            user.environmentId(),
            user.entityId(),
            user.kind(),
            user.entityType(),
            user.attributes(),
            parents,
            user.source(),
            user.targets(),
            user.active()
        );
    }

    private ScimSyncRun write(AuthzCallerContext caller, ScimSyncRun run, List<CreateOrReplaceAuthzEntityCommand> batch) {
        if (batch.isEmpty()) {
            return run;
        }
        // Deadline and cancel checks run before every upsert but only when there is something to
        // write; a cancel request surfaces as ScimSyncCanceledException.
        run.requireBeforeDeadline();
        if (runRepository.isCancelRequested(run.environmentId(), run.id())) {
            throw new ScimSyncCanceledException(run.connectionId());
        }
        List<ScimChangedEntity> changed = new ArrayList<>();
        // A copy is passed because the same list is cleared and refilled afterwards. Only entities
        // the upsert reports as written count as changed, tagged PARENTS_RECONCILED.
        for (AuthzUpsertResult written : bulkUpsert.scimSyncUpsert(caller, List.copyOf(batch)).written()) {
            changed.add(ScimDirectoryImportDomainService.changedEntity(written.entity(), ScimChangeReason.PARENTS_RECONCILED));
        }
        batch.clear();
        // The run is saved after each batch, so earlier batches stay recorded if a later check
        // throws.
        return runRepository.save(run.addReconciled(changed));
    }
}
