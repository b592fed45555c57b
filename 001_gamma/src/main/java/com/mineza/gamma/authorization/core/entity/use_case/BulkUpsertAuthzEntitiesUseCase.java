/*
 * Bulk upsert entry point that hands the commands to the bulk upsert service with fixed options. A
 * type conflict is refused, rows owned by another source are adopted, and rows that would not
 * change are skipped. The whole outcome is returned, including skipped and unchanged rows.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityBulkUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.model.BulkUpsertOutcome;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.model.SourceOwnership;
import com.mineza.gamma.authorization.core.entity.model.TypeConflicts;
import com.mineza.gamma.authorization.core.entity.model.UnchangedRows;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

@UseCase
@AllArgsConstructor
public class BulkUpsertAuthzEntitiesUseCase {

    private final EntityBulkUpsertDomainService bulkUpsert;

    public record Input(AuthzCallerContext caller, List<CreateOrReplaceAuthzEntityCommand> commands) {}

    public record Output(BulkUpsertOutcome outcome) {}

    public Output execute(Input input) {
        return new Output(bulkUpsert.upsert(input.caller(), input.commands(), TypeConflicts.REFUSE, SourceOwnership.ADOPT, UnchangedRows.SKIP));
    }
}
