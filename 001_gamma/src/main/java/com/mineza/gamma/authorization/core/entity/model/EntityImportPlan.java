package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.domain.AuthzEntityKind;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The analyzed plan of an import: its rows, stubs, blocking errors, plan hash
 * and the write commands.
 *
 * @param planHash digest of the resolved plan
 * @param writes   the per-entity write commands of the plan
 */
public record EntityImportPlan(
    EntityImportFormat format,
    List<Row> rows,
    List<Stub> stubs,
    List<String> blockingErrors,
    String planHash,
    List<CreateOrReplaceAuthzEntityCommand> writes
) {
    /**
     * Only CONFLICT, INVALID and DUPLICATE block the plan. NEW, REPLACE and both skipped statuses
     * never do.
     */
    public enum RowStatus {
        NEW,
        REPLACE,
        CONFLICT,
        DUPLICATE,
        INVALID,
        SKIPPED_OWNED,
        SKIPPED_ACTION,
    }

    /** Row statuses that block the plan. */
    private static final Set<RowStatus> BLOCKING = EnumSet.of(
            RowStatus.CONFLICT,
            RowStatus.INVALID,
            RowStatus.DUPLICATE
        );

    public enum TargetState {
        IN_FILE,
        IN_STORE,
        STUB,
        DANGLING,
    }

    public enum KindSource {
        OVERRIDE,
        FILE,
        EXISTING,
        TYPE,
        DEFAULT,
    }

    public record Relation(
        String attribute,
        String targetType,
        String targetId,
        TargetState state,
        boolean pointsAtRenamedRow,
        String message
    ) {}

    public record Row(
        int index,
        String sourceType,
        String sourceId,
        String entityId,
        String entityType,
        AuthzEntityKind kind,
        KindSource kindSource,
        RowStatus status,
        String message,
        List<Relation> relations
    ) {}

    public record Stub(String entityType, String entityId, AuthzEntityKind kind, KindSource kindSource) {}

    /**
     * Blocked by any plan-level error or any blocking row. A plan with no rows and no errors is
     * not blocked.
     */
    public boolean blocked() {
        return !blockingErrors.isEmpty() || rows.stream().anyMatch(r -> BLOCKING.contains(r.status()));
    }

    /**
     * Counts write commands only, which need not equal the number of rows.
     */
    public int writeCount() {
        return writes.size();
    }
}
