package com.mineza.gamma.authorization.core.entity.domain_service;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.model.BulkUpsertOutcome;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.model.SourceOwnership;
import com.mineza.gamma.authorization.core.entity.model.TypeConflicts;
import com.mineza.gamma.authorization.core.entity.model.UnchangedRows;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.DomainService;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

/** Batch writes of the directory syncs: targets and parent cycles checked for the whole batch first. */
@DomainService
@AllArgsConstructor
public class EntityBulkUpsertDomainService {

    private final AuthzTargetResolver targetResolver;
    private final EntityUpsertDomainService upsert;
    private final EntityCycleValidationDomainService cycleValidation;

    public BulkUpsertOutcome upsert(
        AuthzCallerContext caller,
        List<CreateOrReplaceAuthzEntityCommand> commands,
        TypeConflicts typeConflicts,
        SourceOwnership ownership,
        UnchangedRows unchangedRows
    ) {
        if (commands.isEmpty()) {
            return new BulkUpsertOutcome(List.of(), List.of(), List.of(), null);
        }
        Map<String, List<EntityRef>> parents = new LinkedHashMap<>();
        for (CreateOrReplaceAuthzEntityCommand command : commands) {
            targetResolver.validateTargets(caller.environmentId(), command.targets());
            parents.put(command.entityId(), command.parents());
        }
        cycleValidation.requireNoCycle(caller.environmentId(), parents);
        return upsert.upsertAll(caller, commands, typeConflicts, ownership, unchangedRows);
    }

    /** A sync writes only the entities it owns, skips other types under the same id, and leaves unchanged rows alone. */
    public BulkUpsertOutcome scimSyncUpsert(AuthzCallerContext caller, List<CreateOrReplaceAuthzEntityCommand> commands) {
        return upsert(caller, commands, TypeConflicts.SKIP, SourceOwnership.RESPECT, UnchangedRows.SKIP);
    }

    /** Deactivates the given entities that are still active; returns how many changed. */
    public long syncDeactivate(AuthzCallerContext caller, List<AuthzEntity> entities) {
        long changed = 0;
        Instant now = Instant.now();
        for (AuthzEntity entity : entities) {
            if (entity.active()) {
                upsert.write(caller, entity, entity.toBuilder().active(false).updatedAt(now).build());
                changed++;
            }
        }
        return changed;
    }
}
