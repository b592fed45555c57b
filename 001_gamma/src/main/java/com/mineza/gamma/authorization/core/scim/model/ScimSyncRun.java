package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncDeadlineExceededException;

import io.gravitee.common.utils.TimeProvider;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/**
 * One run of a SCIM connection. Immutable: every state change returns a new instance.
 */
@Builder(toBuilder = true)
public record ScimSyncRun(
    @NotBlank String id,
    @NotBlank String environmentId,
    @NotBlank String connectionId,
    @NotBlank String source,
    @NotNull ScimSyncScope scope,
    @NotNull ScimSyncStatus status,
    @NotBlank String triggeredBy,
    @NotNull Instant startedAt,

    /** Absent while the run is open. */
    @Nullable Instant finishedAt,

    /** From this instant on, a running run counts as stale. */
    @NotNull Instant deadline,

    /** Why the run ended, when it did not succeed. */
    @Nullable String error,

    @Nullable Long total,

    long processed,
    long fetched,
    long created,
    long updated,
    long unchanged,
    long skipped,
    long deactivated,
    long fellBackToId,
    long skippedTotal,

    /** The first {@value #MAX_SKIPPED_ENTRIES} skipped users; {@code skippedTotal} counts them all. */
    @NotNull List<ScimSkippedUser> skippedEntries,

    /** At most {@value #MAX_WARNINGS} warnings. */
    @NotNull List<String> warnings,

    boolean cancelRequested,
    @Nullable ScimSyncMode mode,
    @Nullable Instant since,
    long changedTotal,

    /** At most {@value #MAX_CHANGED_ENTRIES} entries; {@code changedTotal} counts the non-UNCHANGED ones. */
    @NotNull List<ScimChangedEntity> changedEntries,

    @NotNull ScimRunKind kind,
    long deleted,
    @NotNull List<ScimSyncPhase> phases
) {
    public static final int MAX_SKIPPED_ENTRIES = 100;
    public static final int MAX_CHANGED_ENTRIES = 100;
    public static final int MAX_WARNINGS = 20;
    public static final int MAX_ERROR_LENGTH = 2_000;

    public ScimSyncRun {
        // List.copyOf gives unmodifiable lists, so every add method below copies into a new
        // ArrayList before changing one. A null element throws NullPointerException here.
        skippedEntries = skippedEntries == null ? List.of() : List.copyOf(skippedEntries);
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        changedEntries = changedEntries == null ? List.of() : List.copyOf(changedEntries);
        // A missing kind defaults to SYNC.
        kind = kind == null ? ScimRunKind.SYNC : kind;
        phases = phases == null ? List.of() : List.copyOf(phases);
        // Long errors are truncated to MAX_ERROR_LENGTH characters.
        if (error != null && error.length() > MAX_ERROR_LENGTH) {
            // Truncation runs before validateCtor, so validation only ever sees at most
            // MAX_ERROR_LENGTH characters.
            error = error.substring(0, MAX_ERROR_LENGTH);
        }
        AuthzValidators.validateCtor(
            ScimSyncRun.class,
            id, environmentId, connectionId, source, scope, status, triggeredBy, startedAt, finishedAt, deadline, error, total,
            processed, fetched, created, updated, unchanged, skipped,
            deactivated, fellBackToId, skippedTotal,
            skippedEntries, warnings, cancelRequested, mode, since, changedTotal, changedEntries, kind, deleted, phases
        );
    }

    /** A running run whose deadline has been reached. */
    public boolean isStale(Instant instant) {
        // The deadline instant itself already counts as stale, since only an instant strictly
        // before it passes.
        return status == ScimSyncStatus.RUNNING && !instant.isBefore(deadline);
    }

    /**
     * Throws {@link ScimSyncDeadlineExceededException} when the deadline has been reached.
     */
    public void requireBeforeDeadline() {
        // With no margin, this throws at the deadline instant and any time after it.
        requireBeforeDeadline(Duration.ZERO);
    }

    /**
     * Same, but leaves {@code pendingCommit} of time before the deadline.
     */
    public void requireBeforeDeadline(Duration pendingCommit) {
        // The margin is added to now, not subtracted from the deadline. Example: deadline 12:00:00
        // with a 30s margin throws from 11:59:30 on, and 11:59:29 passes.
        if (!TimeProvider.instantNow().plus(pendingCommit).isBefore(deadline)) {
            throw new ScimSyncDeadlineExceededException(connectionId, deadline);
        }
    }

    public ScimSyncRun withTotal(long directorySize) {
        return toBuilder().total(directorySize).build();
    }

    public ScimSyncRun withPhases(List<ScimSyncPhase> phases) {
        return toBuilder().phases(phases).build();
    }

    public ScimSyncRun withProgress(long fetched, long processed, long created, long updated) {
        return toBuilder().fetched(fetched).processed(processed).created(created).updated(updated).build();
    }

    /** Counts the skipped user and keeps it while the list is below its cap. */
    public ScimSyncRun addSkipped(ScimSkippedUser entry) {
        List<ScimSkippedUser> kept = skippedEntries;
        // Only the list is capped: skipped and skippedTotal grow on every call, even when the
        // entry is not kept.
        if (skippedEntries.size() < MAX_SKIPPED_ENTRIES) {
            kept = new ArrayList<>(skippedEntries);
            kept.add(entry);
        }
        return toBuilder()
            .skippedEntries(kept)
            .skipped(skipped + 1)
            .skippedTotal(skippedTotal + 1)
            .build();
    }

    /**
     * Keeps the first {@value #MAX_CHANGED_ENTRIES} entries. Once the cap is hit, a non-UNCHANGED entry
     * replaces the last UNCHANGED one, if any; otherwise the entry is dropped.
     */
    public ScimSyncRun addChanged(ScimChangedEntity entry) {
        // UNCHANGED entries never count toward changedTotal, but they still take list slots while
        // the list is below its cap.
        final boolean recorded = entry.reason() != ScimChangeReason.UNCHANGED;
        List<ScimChangedEntity> kept = changedEntries;
        if (changedEntries.size() < MAX_CHANGED_ENTRIES) {
            kept = new ArrayList<>(changedEntries);
            kept.add(entry);
        } else if (recorded) {
            // The new entry takes the evicted entry's position, so the order of the others is
            // kept. Once no UNCHANGED entry is left, later entries are dropped but still counted.
            final int evict = lastUnchangedIndex();
            if (evict >= 0) {
                kept = new ArrayList<>(changedEntries);
                kept.set(evict, entry);
            }
        }
        return toBuilder()
            .changedEntries(kept)
            .changedTotal(recorded ? changedTotal + 1 : changedTotal)
            .build();
    }

    /** Index of the last UNCHANGED entry, or {@code -1} when there is none. */
    private int lastUnchangedIndex() {
        for (int i = changedEntries.size() - 1; i >= 0; i--) {
            if (changedEntries.get(i).reason() == ScimChangeReason.UNCHANGED) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends, keeping the first {@link #MAX_WARNINGS}; over the cap the run is returned unchanged.
     */
    public ScimSyncRun addWarning(String warning) {
        // The earliest warnings win here, the opposite of addWarningFirst.
        if (warnings.size() >= MAX_WARNINGS) {
            return this;
        }
        List<String> kept = new ArrayList<>(warnings);
        kept.add(warning);
        return toBuilder().warnings(kept).build();
    }

    /**
     * Inserts at the head, dropping the oldest warnings beyond {@link #MAX_WARNINGS}.
     */
    public ScimSyncRun addWarningFirst(String warning) {
        List<String> warnings = new ArrayList<>(MAX_WARNINGS);
        warnings.add(warning);
        // Keeping at most MAX_WARNINGS - 1 old warnings leaves room for the new head. Example:
        // with 20 warnings, the result is the new one plus the first 19.
        warnings.addAll(this.warnings.subList(0, Math.min(this.warnings.size(), MAX_WARNINGS - 1)));
        return toBuilder().warnings(warnings).build();
    }

    public ScimSyncRun withDeactivated(long count) {
        return toBuilder().deactivated(count).build();
    }

    public ScimSyncRun withDeleted(long count) {
        return toBuilder().deleted(count).build();
    }

    /**
     * Adds the entries to {@code updated} and records each of them as changed.
     */
    public ScimSyncRun addReconciled(List<ScimChangedEntity> entries) {
        // updated grows by the full list size, including UNCHANGED entries and entries the capped
        // list drops.
        ScimSyncRun run = toBuilder().updated(updated + entries.size()).build();
        for (ScimChangedEntity entry : entries) {
            run = run.addChanged(entry);
        }
        return run;
    }

    public ScimSyncRun withFellBackToId(long count) {
        return toBuilder().fellBackToId(count).build();
    }

    public ScimSyncRun fallBackToFull() {
        return toBuilder().mode(ScimSyncMode.FULL).build();
    }

    public ScimSyncRun succeed(Instant now) {
        return toBuilder().status(ScimSyncStatus.SUCCESS).finishedAt(now).build();
    }

    public ScimSyncRun fail(Instant now, String message) {
        return toBuilder().status(ScimSyncStatus.FAILED).finishedAt(now).error(message).build();
    }

    public ScimSyncRun cancel(Instant now) {
        // The fixed message replaces any error set earlier.
        return toBuilder()
            .status(ScimSyncStatus.CANCELED)
            .finishedAt(now)
            .error("a user canceled the run")
            .build();
    }

    public ScimSyncRun timeOut(Instant now) {
        return toBuilder()
            .status(ScimSyncStatus.TIMEOUT)
            .finishedAt(now)
            .error("the run stopped answering and its deadline passed")
            .build();
    }

}
