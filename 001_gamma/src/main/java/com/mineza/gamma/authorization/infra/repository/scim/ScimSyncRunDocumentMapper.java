package com.mineza.gamma.authorization.infra.repository.scim;

import com.mineza.gamma.authorization.core.scim.model.ScimChangeReason;
import com.mineza.gamma.authorization.core.scim.model.ScimChangedEntity;
import com.mineza.gamma.authorization.core.scim.model.ScimEntityKind;
import com.mineza.gamma.authorization.core.scim.model.ScimRunKind;
import com.mineza.gamma.authorization.core.scim.model.ScimSkipReason;
import com.mineza.gamma.authorization.core.scim.model.ScimSkippedUser;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncMode;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncPhase;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncStatus;

import java.util.List;

import org.springframework.data.mongodb.core.query.Update;

/** Passthrough mapping between {@link ScimSyncRun} and {@link ScimSyncRunMongo}. */
public final class ScimSyncRunDocumentMapper {

    private ScimSyncRunDocumentMapper() {}

    /**
     * Builds the record positionally, in ScimSyncRunMongo component order. run.cancelRequested()
     * is copied into the document, but save never persists it, because toUpdate writes
     * cancelRequested only through setOnInsert. A null mode is stored as null.
     */
    public static ScimSyncRunMongo toDocument(ScimSyncRun run) {
        return new ScimSyncRunMongo(
            run.id(),
            run.environmentId(),
            run.connectionId(),
            run.source(),
            run.scope().name(),
            run.status().name(),
            run.triggeredBy(),
            run.startedAt(),
            run.finishedAt(),
            run.deadline(),
            run.error(),
            run.total(),
            run.processed(),
            run.fetched(),
            run.created(),
            run.updated(),
            run.unchanged(),
            run.skipped(),
            run.deactivated(),
            run.fellBackToId(),
            run.skippedTotal(),
            run
                .skippedEntries()
                .stream()
                .map(s ->
                    new ScimSyncRunMongo.SkippedUserMongo(s.scimId(), s.entityId(), s.reason().name(), s.ownerSource())
                )
                .toList(),
            run.warnings(),
            // terminalAuditClaimed is deliberately left out: save never writes it,
            // claimTerminalAudit is the only writer of this field.
            null,
            run.cancelRequested(),
            run.mode() == null ? null : run.mode().name(),
            run.since(),
            run.changedTotal(),
            run
                .changedEntries()
                .stream()
                .map(e ->
                    new ScimSyncRunMongo.ChangedEntityMongo(
                        e.entityId(),
                        e.kind().name(),
                        e.displayName(),
                        e.reason().name()
                    )
                )
                .toList(),
            run.kind().name(),
            run.deleted(),
            run
                .phases()
                .stream()
                .map(p -> new ScimSyncRunMongo.PhaseMongo(p.kind().name(), p.total(), p.processed()))
                .toList()
        );
    }

    /**
     * The MongoDB {@code Update} form of {@link #toDocument}, applied by the
     * repository's upsert. {@code id} is omitted (the key match sets it on
     * insert) and {@code terminalAuditClaimed} is never written here. When a
     * field is added to {@link ScimSyncRun}, add it to this list too.
     */
    public static Update toUpdate(ScimSyncRunMongo doc) {
        // Every field is written with set even when its value is null, so a field that becomes
        // null on the run, such as error, is overwritten with null rather than kept from an
        // earlier save. Example: a run saved while RUNNING and saved again after finishing has
        // status, finishedAt and all counters replaced in one upsert, while cancelRequested keeps
        // whatever requestCancel wrote.
        return new Update()
            .set("environmentId", doc.environmentId())
            .set("connectionId", doc.connectionId())
            .set("source", doc.source())
            .set("scope", doc.scope())
            .set("status", doc.status())
            .set("triggeredBy", doc.triggeredBy())
            .set("startedAt", doc.startedAt())
            .set("finishedAt", doc.finishedAt())
            .set("deadline", doc.deadline())
            .set("error", doc.error())
            .set("total", doc.total())
            .set("processed", doc.processed())
            .set("fetched", doc.fetched())
            .set("created", doc.created())
            .set("updated", doc.updated())
            .set("unchanged", doc.unchanged())
            .set("skipped", doc.skipped())
            .set("deactivated", doc.deactivated())
            .set("fellBackToId", doc.fellBackToId())
            .set("skippedTotal", doc.skippedTotal())
            .set("skippedEntries", doc.skippedEntries())
            .set("warnings", doc.warnings())
            .set("mode", doc.mode())
            .set("since", doc.since())
            .set("changedTotal", doc.changedTotal())
            .set("changedEntries", doc.changedEntries())
            .set("kind", doc.kind())
            .set("deleted", doc.deleted())
            .set("phases", doc.phases())
            // Cancel flag: set only when the upsert inserts the row, so a cancel
            // requested concurrently is never overwritten.
            .setOnInsert("cancelRequested", false);
    }

    /**
     * Reads through the builder, naming each field, so the mapping does not depend on
     * ScimSyncRun's constructor order. Beyond the zero-defaulted counters, a missing warnings list
     * reads as empty, and cancelRequested is true only when the stored value is true.
     * terminalAuditClaimed is not read back here at all.
     */
    public static ScimSyncRun toDomain(ScimSyncRunMongo doc) {
        return ScimSyncRun.builder()
            .id(doc.id())
            .environmentId(doc.environmentId())
            .connectionId(doc.connectionId())
            .source(doc.source())
            .scope(ScimSyncScope.parseOrBoth(doc.scope()))
            .status(ScimSyncStatus.parseOrTimeout(doc.status()))
            .triggeredBy(doc.triggeredBy())
            .startedAt(doc.startedAt())
            .finishedAt(doc.finishedAt())
            .deadline(doc.deadline())
            .error(doc.error())
            .total(doc.total())
            .processed(doc.processed())
            .fetched(doc.fetched())
            .created(doc.created())
            .updated(doc.updated())
            // Documents lacking these counters read them as zero.
            .unchanged(doc.unchanged() == null ? 0L : doc.unchanged())
            .skipped(doc.skipped())
            .deactivated(doc.deactivated())
            .fellBackToId(doc.fellBackToId())
            .skippedTotal(doc.skippedTotal())
            .skippedEntries(toSkippedUsers(doc.skippedEntries()))
            .warnings(doc.warnings() == null ? List.of() : doc.warnings())
            .cancelRequested(Boolean.TRUE.equals(doc.cancelRequested()))
            .mode(ScimSyncMode.parseOrNull(doc.mode()))
            .since(doc.since())
            .changedTotal(doc.changedTotal() == null ? 0L : doc.changedTotal())
            .changedEntries(toChangedEntities(doc.changedEntries()))
            .kind(ScimRunKind.parseOrSync(doc.kind()))
            .deleted(doc.deleted() == null ? 0L : doc.deleted())
            .phases(toPhases(doc.phases()))
            .build();
    }

    /**
     * A missing skippedEntries list reads as empty, and each reason name is parsed back through
     * ScimSkipReason's parse helper.
     */
    private static List<ScimSkippedUser> toSkippedUsers(
        List<ScimSyncRunMongo.SkippedUserMongo> entries
    ) {
        if (entries == null) {
            return List.of();
        }
        // List order is preserved, so entries come back in the order the run recorded them.
        return entries
            .stream()
            .map(s ->
                new ScimSkippedUser(
                    s.scimId(),
                    s.entityId(),
                    ScimSkipReason.parseOrInvalidId(s.reason()),
                    s.ownerSource()
                )
            )
            .toList();
    }

    private static List<ScimSyncPhase> toPhases(
        List<ScimSyncRunMongo.PhaseMongo> phases
    ) {
        if (phases == null) {
            return List.of();
        }
        return phases
            .stream()
            .map(p ->
                new ScimSyncPhase(
                    ScimEntityKind.parseOrUser(p.kind()),
                    p.total(),
                    p.processed()
                )
            )
            .toList();
    }

    private static List<ScimChangedEntity> toChangedEntities(
        List<ScimSyncRunMongo.ChangedEntityMongo> entries
    ) {
        if (entries == null) {
            return List.of();
        }
        return entries
            .stream()
            .map(e ->
                new ScimChangedEntity(
                    e.entityId(),
                    ScimEntityKind.parseOrUser(e.kind()),
                    e.displayName(),
                    ScimChangeReason.parseOrUpdated(e.reason())
                )
            )
            .toList();
    }
}
