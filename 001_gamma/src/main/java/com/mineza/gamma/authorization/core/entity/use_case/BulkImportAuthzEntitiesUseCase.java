/*
 * Imports a batch of entity commands all or nothing. The size limit, every command's targets and
 * the combined parent graph are checked before anything is written, then one upsertAll writes the
 * batch. Type conflicts abort the batch, rows owned by another source are taken over, and
 * unchanged rows are rewritten; only the written results are returned.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCycleValidationDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.exception.AuthzBulkImportTooLargeException;
import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.model.SourceOwnership;
import com.mineza.gamma.authorization.core.entity.model.TypeConflicts;
import com.mineza.gamma.authorization.core.entity.model.UnchangedRows;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Imports many entities at once: all or nothing for the limit, targets, type conflicts and parent cycles. */
@UseCase
@AllArgsConstructor
public class BulkImportAuthzEntitiesUseCase {

    private final AuthzEntityRepository repository;
    private final AuthzTargetResolver targetResolver;
    private final EntityUpsertDomainService upsert;
    private final EntityCycleValidationDomainService cycleValidation;
    private final int limit;

    public record Input(AuthzCallerContext caller, List<CreateOrReplaceAuthzEntityCommand> commands) {}

    public record Output(List<AuthzUpsertResult> results) {}

    public Output execute(Input input) {
        List<CreateOrReplaceAuthzEntityCommand> commands = input.commands();
        // Checked first, so an oversized batch is refused before any target validation or lookup;
        // a batch of exactly limit commands passes.
        if (commands.size() > limit) {
            throw new AuthzBulkImportTooLargeException(commands.size(), limit);
        }
        String env = input.caller().environmentId();
        Map<String, List<EntityRef>> parents = new LinkedHashMap<>();
        for (CreateOrReplaceAuthzEntityCommand command : commands) {
            targetResolver.validateTargets(env, command.targets());
            // Keyed by entity id, so a repeated id contributes only its last parent list to the
            // cycle check.
            parents.put(command.entityId(), command.parents());
        }
        cycleValidation.requireNoCycle(env, parents);
        // upsertAll does not validate targets itself, which is why the loop above does.
        return new Output(upsert.upsertAll(input.caller(), commands, TypeConflicts.REFUSE, SourceOwnership.ADOPT, UnchangedRows.WRITE).written());
    }
}
