/*
 * Runs an entity file import. The content is parsed under the entity limit and the planner turns
 * it into a plan. Only a call that is not a dry run, whose plan has no blocking errors and whose
 * hash matches the one the caller sent gets written. The hash ties the write to the plan the
 * caller previewed; any difference in the recomputed plan returns PLAN_CHANGED instead. Writes
 * skip type conflicts, rows owned by another source and unchanged rows.
 */
package com.mineza.gamma.authorization.core.entity.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityImportParser;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityImportPlanner;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.model.BulkUpsertOutcome;
import com.mineza.gamma.authorization.core.entity.model.EntityImportFormat;
import com.mineza.gamma.authorization.core.entity.model.EntityImportOverride;
import com.mineza.gamma.authorization.core.entity.model.EntityImportPlan;
import com.mineza.gamma.authorization.core.entity.model.ParsedEntityImport;
import com.mineza.gamma.authorization.core.entity.model.SourceOwnership;
import com.mineza.gamma.authorization.core.entity.model.TypeConflicts;
import com.mineza.gamma.authorization.core.entity.model.UnchangedRows;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Plans an entity file import and, when asked and the plan is unchanged and unblocked, writes it.
 * A dry run only returns the plan.
 */
@UseCase
@AllArgsConstructor
public class ImportAuthzEntitiesUseCase {

    /**
     * Result of one call; only IMPORTED carries the written outcome.
     */
    public enum Outcome {
        PREVIEW,
        IMPORTED,
        PLAN_CHANGED,
        BLOCKED,
    }

    private final EntityImportPlanner planner;
    private final EntityUpsertDomainService upsert;
    private final int limit;

    public record Input(
        AuthzCallerContext caller,
        Object content,
        EntityImportFormat format,
        AuthzEntityKind defaultKind,
        List<EntityImportOverride> overrides,
        boolean dryRun,
        String planHash
    ) {}

    public record Output(Outcome outcome, EntityImportPlan plan, @Nullable BulkUpsertOutcome written) {}

    public Output execute(Input input) {
        ParsedEntityImport parsed = EntityImportParser.parse(input.content(), input.format(), limit);
        // A null default kind is replaced by RESOURCE before planning.
        AuthzEntityKind defaultKind = input.defaultKind() == null ? AuthzEntityKind.RESOURCE : input.defaultKind();
        EntityImportPlan plan = planner.plan(input.caller().environmentId(), parsed, input.overrides(), defaultKind, limit);
        // A dry run returns PREVIEW even when the plan has blocking errors, so the caller sees
        // them before trying to import.
        if (input.dryRun()) {
            return new Output(Outcome.PREVIEW, plan, null);
        }
        // Blocking errors are checked before the hash, so a blocked plan reports BLOCKED whatever
        // hash was sent.
        if (!plan.blockingErrors().isEmpty()) {
            return new Output(Outcome.BLOCKED, plan, null);
        }
        if (!plan.planHash().equals(input.planHash())) {
            return new Output(Outcome.PLAN_CHANGED, plan, null);
        }
        BulkUpsertOutcome written = upsert.upsertAll(input.caller(), plan.writes(), TypeConflicts.SKIP, SourceOwnership.RESPECT, UnchangedRows.SKIP);
        return new Output(Outcome.IMPORTED, plan, written);
    }
}
