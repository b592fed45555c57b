/*
 * Translates the entity import flow between REST and core in both directions. Request overrides go
 * down to domain overrides. The import use case output comes back up as one response: outcome,
 * plan metadata, rows, stubs and the optional write result. The public toDto walks the plan and
 * hands each row to the private row overload, which also flattens that row's relations.
 */
package com.mineza.gamma.authorization.rest.resource.mapper.entity;

import com.mineza.gamma.authorization.core.entity.model.BulkUpsertOutcome;
import com.mineza.gamma.authorization.core.entity.model.EntityImportOverride;
import com.mineza.gamma.authorization.core.entity.model.EntityImportPlan;
import com.mineza.gamma.authorization.core.entity.use_case.ImportAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.rest.dto.BulkAuthzEntityResponse;
import com.mineza.gamma.authorization.rest.dto.ImportAuthzEntitiesRequest;
import com.mineza.gamma.authorization.rest.dto.ImportAuthzEntitiesResponse;

import java.util.List;
import java.util.Objects;

public final class EntityImportDtoMapper {

    private EntityImportDtoMapper() {}

    /** Lowers the wire-level override list to the domain's {@link EntityImportOverride}. */
    public static List<EntityImportOverride> toOverrides(List<ImportAuthzEntitiesRequest.EntityOverride> overrides) {
        // A missing list means no overrides, so the result is an empty immutable list rather than
        // null.
        if (overrides == null)
            return List.of();
        // Null entries are dropped before mapping, so [o1, null, o2] yields two overrides. Each
        // keeps its own index field, not its position in the list.
        return overrides.stream()
                .filter(Objects::nonNull)
                .map(o -> new EntityImportOverride(o.index(), o.stubType(), o.stubId(), o.entityId(), o.kind()))
                .toList();
    }

    public static ImportAuthzEntitiesResponse toDto(ImportAuthzEntitiesUseCase.Output output) {
        EntityImportPlan plan = output.plan();
        // written may be null when nothing was written. The bulk response argument then becomes
        // null, and the unchanged and skipped id lists become empty lists.
        BulkUpsertOutcome written = output.written();
        // Enums travel as their name() strings. format is allowed to be null and maps to null,
        // while outcome is dereferenced directly and must be present.
        return new ImportAuthzEntitiesResponse(
                output.outcome().name(),
                plan.format() == null ? null : plan.format().name(),
                plan.planHash(),
                plan.blockingErrors(),
                plan.rows().stream().map(EntityImportDtoMapper::toDto).toList(),
                plan.stubs().stream()
                        .map(s -> new ImportAuthzEntitiesResponse.Stub(
                                s.entityType(), s.entityId(), s.kind().name(), s.kindSource().name()))
                        .toList(),
                written == null ? null : BulkAuthzEntityResponse.of(written.written(), List.of()),
                written == null ? List.of() : written.unchanged().stream().map(AuthzEntity::entityId).toList(),
                written == null ? List.of()
                        : written.skipped().stream().map(BulkUpsertOutcome.SkippedUpsert::entityId).toList());
    }

    /**
     * kind and kindSource may be null and are passed on as null. status and each relation's state
     * are dereferenced directly and must be set.
     */
    private static ImportAuthzEntitiesResponse.Row toDto(EntityImportPlan.Row row) {
        return new ImportAuthzEntitiesResponse.Row(
                row.index(),
                row.sourceType(),
                row.sourceId(),
                row.entityId(),
                row.entityType(),
                row.kind() == null ? null : row.kind().name(),
                row.kindSource() == null ? null : row.kindSource().name(),
                row.status().name(),
                row.message(),
                row.relations().stream()
                        .map(r -> new ImportAuthzEntitiesResponse.Relation(
                                r.attribute(),
                                r.targetType(),
                                r.targetId(),
                                r.state().name(),
                                r.pointsAtRenamedRow(),
                                r.message()))
                        .toList());
    }
}
