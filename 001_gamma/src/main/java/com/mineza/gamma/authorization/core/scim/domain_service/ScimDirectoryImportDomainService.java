package com.mineza.gamma.authorization.core.scim.domain_service;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityBulkUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCycleValidationDomainService;
import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;
import com.mineza.gamma.authorization.core.entity.model.BulkUpsertOutcome;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.scim.exception.ScimFilterRejectedException;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncCanceledException;
import com.mineza.gamma.authorization.core.scim.exception.ScimSyncLimitExceededException;
import com.mineza.gamma.authorization.core.scim.model.ScimAttributeMapping;
import com.mineza.gamma.authorization.core.scim.model.ScimAttributePath;
import com.mineza.gamma.authorization.core.scim.model.ScimChangeReason;
import com.mineza.gamma.authorization.core.scim.model.ScimChangedEntity;
import com.mineza.gamma.authorization.core.scim.model.ScimConfigValues;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.model.ScimEntityKind;
import com.mineza.gamma.authorization.core.scim.model.ScimImportResult;
import com.mineza.gamma.authorization.core.scim.model.ScimSkippedUser;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncPhase;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDirectoryClient;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEntityIdValidator;

import io.gravitee.apim.core.DomainService;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Imports a SCIM directory's users and groups into one connection's principals.
 * <p>
 * <strong>Groups sync before users.</strong> Memberships are collected inverted
 * (user scimId -> group entity ids) while the groups are read, then attached to each user
 * as the users stream through.
 */
@DomainService
public class ScimDirectoryImportDomainService {

    /**
     * These names are used both as entity types and as the member "type" compared when reading
     * groups.
     */
    static final String USER_ENTITY_TYPE = "User";
    static final String GROUP_ENTITY_TYPE = "Group";

    private static final String USERS_RESOURCE = "users";
    private static final String GROUPS_RESOURCE = "groups";

    private final ScimDirectoryClient directoryClient;
    private final ScimSyncRunRepository runRepository;
    private final AuthzEntityRepository entityRepository;
    private final EntityBulkUpsertDomainService bulkUpsert;
    private final EntityCycleValidationDomainService cycleValidation;
    private final AuthzEntityIdValidator entityIdValidator;
    private final ScimPaginationSelectionDomainService paginationSelection;
    private final ScimConfigValues config;

    private static final String FROZEN_LAST_MODIFIED_WARNING =
        "The directory never updates a user's last modified date, so every sync reads every user.";

    public ScimDirectoryImportDomainService(
        ScimDirectoryClient directoryClient,
        ScimSyncRunRepository runRepository,
        AuthzEntityRepository entityRepository,
        EntityBulkUpsertDomainService bulkUpsert,
        EntityCycleValidationDomainService cycleValidation,
        AuthzEntityIdValidator entityIdValidator,
        ScimPaginationSelectionDomainService paginationSelection,
        ScimConfigValues config
    ) {
        this.directoryClient = directoryClient;
        this.runRepository = runRepository;
        this.entityRepository = entityRepository;
        this.bulkUpsert = bulkUpsert;
        this.cycleValidation = cycleValidation;
        this.entityIdValidator = entityIdValidator;
        this.paginationSelection = paginationSelection;
        this.config = config;
    }

    /**
     * Reads the directory and writes its users and groups into this connection.
     */
    public ScimImportResult importDirectory(
        AuthzCallerContext caller,
        ScimConnection connection,
        ScimCredential credential,
        ScimSyncRun run
    ) {
        ScimAttributePath identifierPath = ScimAttributePath.parse(connection.identifierAttributePath());
        ScimSyncScope scope = connection.scope();
        ScimPaginationSelectionDomainService.Plan plan = paginationSelection.plan(connection, config.pageSize());
        State state = new State(run, connection, connection.effectiveSyncLimit(config.maxEntities()));

        try (
            ScimDirectoryClient.Session session = directoryClient.openSession(
                connection.baseUrl(),
                credential,
                (busyFor, reason) -> {
                    // Runs each time the server says it is busy: the deadline and a cancel request
                    // are checked before the page is read again, and every wait adds its own
                    // warning.
                    state.run.requireBeforeDeadline(busyFor);
                    requireNotCanceled(state.run);
                    state.warn(reason + ". The run waited and read the page again.");
                }
            )
        ) {
            // Totals are declared and checked against the limit before either phase, so an
            // oversized directory fails before any write.
            declareTotals(state, session, plan, scope);

            // Groups go first because collectGroup fills groupIdsByUserScimId, which stage() reads
            // to give each user its group parents. With scope USERS that map stays empty, and
            // keepUncoveredParents keeps the stored group parents instead.
            if (scope != ScimSyncScope.USERS) {
                state.beginPhase(ScimEntityKind.GROUP);
                importGroups(state, session, connection, plan, caller);
            }
            if (scope != ScimSyncScope.GROUPS) {
                state.beginPhase(ScimEntityKind.USER);
                importUsers(state, session, connection, plan, identifierPath, caller, usersFilter(run));
            }
        }

        if (state.missingLastModifiedCount > 0) {
            state.run = state.run.addWarning(missingLastModifiedWarning(state.missingLastModifiedCount));
        }

        // Computed once, so the warning and the result agree.
        boolean frozen = state.frozen();
        if (frozen) {
            state.run = state.run.addWarning(FROZEN_LAST_MODIFIED_WARNING);
        }

        return new ScimImportResult(
            state.applyProgress(),
            state.seenEntityIds,
            state.inactiveEntityIds,
            coveredEntityTypes(scope),
            state.syncedUpTo(),
            frozen,
            state.groupIdsByUserScimId,
            state.writtenUserEntityIds,
            state.truncated
        );
    }

    /**
     * The SCIM filter for the users walk: users changed after the run's since date, or no
     * filter when the run has no since date.
     */
    private static @Nullable String usersFilter(ScimSyncRun run) {
        // The since value is quoted as its text form, giving meta.lastModified gt "<since>".
        return run.since() == null ? null : "meta.lastModified gt \"" + run.since() + "\"";
    }

    /** Warning for users sent without a readable change date. */
    private static String missingLastModifiedWarning(long count) {
        // A count of 1 gives "1 user"; a count of 3 gives "3 users".
        String users = count == 1 ? "1 user" : count + " users";
        return (
            "The directory sent " +
            users +
            " without a readable meta.lastModified date, so the next run reads the same changes again."
        );
    }

    /**
     * Aborts when an administrator has asked this run to stop.
     */
    private void requireNotCanceled(ScimSyncRun run) {
        if (runRepository.isCancelRequested(run.environmentId(), run.id())) {
            throw new ScimSyncCanceledException(run.connectionId());
        }
    }

    /**
     * Reads each type's total before anything is written and checks it against the sync
     * limit. The users total is read without the change filter.
     */
    private void declareTotals(
        State state,
        ScimDirectoryClient.Session session,
        ScimPaginationSelectionDomainService.Plan plan,
        ScimSyncScope scope
    ) {
        if (scope != ScimSyncScope.USERS) {
            declareTotal(state, plan, ScimEntityKind.GROUP, GROUPS_RESOURCE, session::fetchGroups);
        }
        if (scope != ScimSyncScope.GROUPS) {
            declareTotal(state, plan, ScimEntityKind.USER, USERS_RESOURCE, session::fetchUsers);
        }
        // Saved so the totals are visible before the import starts.
        state.run.requireBeforeDeadline();
        state.run = runRepository.save(state.applyProgress());
    }

    private void declareTotal(
        State state,
        ScimPaginationSelectionDomainService.Plan plan,
        ScimEntityKind kind,
        String resource,
        PageFetcher fetcher
    ) {
        state.run.requireBeforeDeadline();
        requireNotCanceled(state.run);
        // This page is read only for its totalResults; its resources are not imported.
        ScimDirectoryClient.ScimResourcePage first = fetcher.fetch(plan.firstQuery(1));
        Long declared = first.totalResults();
        // A server that omits totalResults is counted page by page instead.
        state.declare(kind, declared != null ? declared : countIds(state, plan, kind, resource, fetcher));
        // The limit covers the sum of all declared kinds, so the users total is checked together
        // with the groups total.
        requireWithinLimit(state.totals(), state.limit);
    }

    /**
     * Counts the directory by paging through identifiers only when a server omits a usable
     * total. Identical IDs are counted once.
     */
    private long countIds(
        State state,
        ScimPaginationSelectionDomainService.Plan plan,
        ScimEntityKind kind,
        String resource,
        PageFetcher fetcher
    ) {
        Set<String> ids = new HashSet<>();
        ScimPaginationSelectionDomainService.Traversal traversal = plan.traverse(resource, null, ids::size);
        for (ScimDirectoryClient.ScimPageQuery query = traversal.next(); query != null; query = traversal.next()) {
            state.run.requireBeforeDeadline();
            requireNotCanceled(state.run);
            ScimDirectoryClient.ScimResourcePage page = fetcher.fetch(query.onlyIds());
            for (JsonNode node : page.resources()) {
                String id = text(node, "id");
                if (id != null) {
                    ids.add(id);
                }
            }
            // Checked per page, so an oversized directory fails before it is fully counted.
            requireWithinLimit(state.totalsWith(kind, ids.size()), state.limit);
            traversal.took(page);
        }
        return ids.size();
    }

    /**
     * The entity types a run with this scope covers.
     */
    public static Set<String> coveredEntityTypes(ScimSyncScope scope) {
        return switch (scope) {
            case USERS -> Set.of(USER_ENTITY_TYPE);
            case GROUPS -> Set.of(GROUP_ENTITY_TYPE);
            case BOTH -> Set.of(USER_ENTITY_TYPE, GROUP_ENTITY_TYPE);
        };
    }

    /**
     * Walks the directory's pages and hands every resource to {@code onResource}. Records
     * whose id is not in {@code seenIds} count against the sync limit; once the limit is
     * reached the walk stops (see {@link #stopAtLimit}).
     */
    private void walk(
        State state,
        ScimPaginationSelectionDomainService.Plan plan,
        ScimEntityKind kind,
        String resource,
        PageFetcher fetcher,
        Set<String> seenIds,
        @Nullable String filter,
        Consumer<JsonNode> onResource
    ) {
        ScimPaginationSelectionDomainService.Traversal traversal = plan.traverse(resource, filter, seenIds::size);
        for (ScimDirectoryClient.ScimPageQuery query = traversal.next(); query != null; query = traversal.next()) {
            state.run.requireBeforeDeadline();
            requireNotCanceled(state.run);
            ScimDirectoryClient.ScimResourcePage page = fetcher.fetch(query);
            for (JsonNode node : page.resources()) {
                // A duplicate is not a new record, so it does not count as fetched.
                String id = text(node, "id");
                if (id == null || !seenIds.contains(id)) {
                    // Checked before admitting, so the limit-th new record is still handled and
                    // the next one stops the walk. With a limit of 100 and 100 records read, the
                    // 101st stops it. Duplicates never reach this check.
                    if (state.reachedLimit()) {
                        stopAtLimit(state);
                        // Leaves mid-page: the rest of this page and every later page are not
                        // read, and traversal.took is not called for this page.
                        return;
                    }
                    state.admit(kind, id == null);
                    state.fetched += 1;
                }
                onResource.accept(node);
            }
            traversal.took(page);
        }
    }

    private static void stopAtLimit(State state) {
        // With nothing written yet, the run fails instead of stopping short.
        if (!state.wroteAny) {
            throw ScimSyncLimitExceededException.grewBeforeAnyWrite(state.fetchedByKind, state.limit);
        }
        // A truncated run reports no synced-up-to marker (see State.syncedUpTo).
        state.truncated = true;
        state.warnFirst(
            (
                "The directory grew past this connection's sync limit of " +
                state.limit +
                " during the run, so the run stopped after reading " +
                ScimEntityKind.describe(state.fetchedByKind) +
                ". " +
                "The records past the limit were not imported, and no principal was deactivated for being absent."
            )
        );
    }

    private void importGroups(
        State state,
        ScimDirectoryClient.Session session,
        ScimConnection connection,
        ScimPaginationSelectionDomainService.Plan plan,
        AuthzCallerContext caller
    ) {
        Map<String, PendingGroup> pending = new LinkedHashMap<>();
        Map<String, Set<String>> parentIdsByChildId = new LinkedHashMap<>();
        walk(
            state,
            plan,
            ScimEntityKind.GROUP,
            GROUPS_RESOURCE,
            session::fetchGroups,
            state.seenGroupScimIds,
            null,
            group -> collectGroup(state, connection, group, pending, parentIdsByChildId)
        );

        // Members without a "Group" type were recorded as users. Those that turned out to be
        // groups move to the parent map, without reading the directory a second time.
        for (String groupEntityId : pending.keySet()) {
            // Group entity ids equal their SCIM ids (see collectGroup), so a member recorded as a
            // user under this key was in fact this group. This lookup only works while that stays
            // true.
            Set<String> memberScimIds = state.groupIdsByUserScimId.remove(groupEntityId);
            if (memberScimIds != null) {
                parentIdsByChildId.computeIfAbsent(groupEntityId, k -> new LinkedHashSet<>())
                    .addAll(memberScimIds);
            }
        }
        // Validated before the write: the groups walk has already seen the whole directory.
        dropCycles(state, connection, pending, parentIdsByChildId);
        // Checked before the write, so the limit fires without an import.
        requireWithinLimit(state.totalsWith(ScimEntityKind.GROUP, state.seenGroupScimIds.size()), state.limit);

        // pending keeps directory order, so groups are written in the order they were read.
        for (Map.Entry<String, PendingGroup> entry : pending.entrySet()) {
            String entityId = entry.getKey();
            state.batch.add(
                groupCommand(connection, entityId, entry.getValue(), parentIdsByChildId.getOrDefault(entityId, Set.of()))
            );
            state.scimIdByEntityId.put(entityId, entry.getValue().scimId());
            if (state.batch.size() >= config.batchSize()) {
                flush(state, connection, caller);
            }
        }
        flush(state, connection, caller);
    }

    private void collectGroup(
        State state,
        ScimConnection connection,
        JsonNode group,
        Map<String, PendingGroup> pending,
        Map<String, Set<String>> parentIdsByChildId
    ) {
        String scimId = text(group, "id");
        if (scimId == null) {
            // A group without an id counts as processed but is never written, and its members are
            // not read.
            state.processed += 1;
            return;
        }
        // Added before validation, so a repeated invalid group is also ignored silently instead of
        // being skipped twice.
        if (!state.seenGroupScimIds.add(scimId)) {
            return; // same reason as in walk(): duplicates are not new records
        }
        // Must stay equal to the SCIM id: the member re-keying after the groups walk looks groups
        // up in groupIdsByUserScimId by entity id.
        String entityId = scimId;

        // A rejected id is skipped before any of its memberships are recorded.
        if (!entityIdValidator.acceptsNew(entityId)) {
            state.skip(ScimSkippedUser.invalidId(scimId, entityId));
            return;
        }
        // seenEntityIds is shared by both phases, so a user whose entity id matches an imported
        // group's id is skipped as a duplicate.
        if (!state.seenEntityIds.add(entityId)) {
            state.skip(ScimSkippedUser.duplicateId(scimId, entityId));
            return;
        }

        pending.put(
            entityId,
            new PendingGroup(
                scimId,
                text(group, "displayName"),
                text(group, "externalId"),
                ScimAttributeMapping.mapped(connection.attributeMapping().groups(), group)
            )
        );
        JsonNode members = group.get("members");
        if (members == null || !members.isArray()) {
            return;
        }
        // Group members get this group as a parent; other members are recorded inverted as
        // user -> groups.
        for (JsonNode member : members) {
            String memberScimId = text(member, "value");
            if (memberScimId == null) {
                continue;
            }
            // The type is compared ignoring case; a member with no type is treated as a user.
            if (GROUP_ENTITY_TYPE.equalsIgnoreCase(text(member, "type"))) {
                // Keyed by the child's SCIM id, which is also its entity id for groups.
                parentIdsByChildId.computeIfAbsent(memberScimId, k -> new LinkedHashSet<>()).add(entityId);
            } else {
                state.groupIdsByUserScimId.computeIfAbsent(memberScimId, k -> new LinkedHashSet<>())
                    .add(entityId);
            }
        }
    }

    /**
     * Finds the groups whose proposed parents would form a cycle and removes their parents,
     * so they are imported without them.
     */
    private void dropCycles(
        State state,
        ScimConnection connection,
        Map<String, PendingGroup> pending,
        Map<String, Set<String>> parentIdsByChildId
    ) {
        if (parentIdsByChildId.isEmpty()) {
            // Without any parent entry no group gets a parent, so the validator is not called.
            return; // a directory without nested groups has no cycle to find
        }

        Map<String, List<EntityRef>> proposed = new LinkedHashMap<>();
        for (String entityId : pending.keySet()) {
            // Every pending group is proposed, including those without parents, which get an empty
            // list.
            proposed.put(entityId, groupRefs(parentIdsByChildId.getOrDefault(entityId, Set.of())));
        }

        List<String> cyclic = cycleValidation.validateBatch(connection.environmentId(), proposed);
        if (cyclic.isEmpty()) {
            return;
        }

        // Kept: the batch still imports, minus the parents that would have cycled.
        for (String entityId : cyclic) {
            // Only the parents are dropped: the group itself is still written and counted, hence
            // note() rather than skip().
            parentIdsByChildId.remove(entityId);
            state.note(ScimSkippedUser.cycle(pending.get(entityId).scimId(), entityId));
        }
        state.warn(
            "Nested groups form a circular membership: " +
            String.join(", ", cyclic) +
            ". They were imported without their parent groups."
        );
    }

    private void importUsers(
        State state,
        ScimDirectoryClient.Session session,
        ScimConnection connection,
        ScimPaginationSelectionDomainService.Plan plan,
        ScimAttributePath identifierPath,
        AuthzCallerContext caller,
        @Nullable String filter
    ) {
        Consumer<JsonNode> onUser = user -> {
            stage(state, user, identifierPath, connection);
            // Inactive users share the batch budget: with a batch size of 100, 60 writes plus 40
            // inactive users trigger a flush.
            if (state.batch.size() + state.inactive.size() >= config.batchSize()) {
                flush(state, connection, caller);
            }
        };
        try {
            walk(state, plan, ScimEntityKind.USER, USERS_RESOURCE, session::fetchUsers, state.seenScimIds, filter, onUser);
        } catch (ScimFilterRejectedException e) {
            // Without a filter, or once users have been read, the refusal fails the run.
            // Otherwise the run falls back to reading every user.
            if (filter == null || !state.seenScimIds.isEmpty()) {
                throw e;
            }
            state.run = state.run
                .fallBackToFull()
                .addWarning(filterRejectedWarning(e.status()));
            walk(state, plan, ScimEntityKind.USER, USERS_RESOURCE, session::fetchUsers, state.seenScimIds, null, onUser);
        }
        flush(state, connection, caller);
    }

    private static String filterRejectedWarning(@Nullable Integer status) {
        return (
            "The directory refused to filter users by when they last changed (HTTP " +
            status +
            "), so the run read every user instead."
        );
    }

    /**
     * Stages one user for the next flush: an active user as a write command, an inactive one
     * for comparison with its stored entity.
     */
    private void stage(State state, JsonNode user, ScimAttributePath identifierPath, ScimConnection connection) {
        String scimId = text(user, "id");
        // A user without an id is never deduplicated; each such record is handled on its own.
        if (scimId != null && !state.seenScimIds.add(scimId)) {
            return; // already staged
        }
        // Called before the id and validation checks. Users later skipped, and users without an
        // id, still count in fetchedUsers, in the missing-date count and in maxLastModified.
        Instant lastModified = state.trackMeta(user);
        if (scimId == null) {
            state.processed += 1;
            return; // rejected: there is no id to fall back to
        }

        Optional<String> resolved = identifierPath.resolve(user);
        if (resolved.isEmpty()) {
            state.fellBackToId += 1;
        }
        // When the identifier path gives nothing, the SCIM id becomes the entity id, and the
        // fallback is counted.
        String entityId = resolved.orElse(scimId);

        if (!entityIdValidator.acceptsNew(entityId)) {
            state.skip(ScimSkippedUser.invalidId(scimId, entityId));
            return;
        }

        if (!state.seenEntityIds.add(entityId)) {
            state.skip(ScimSkippedUser.duplicateId(scimId, entityId));
            return;
        }

        // Inactive users are not written; the flush compares them with their stored entities.
        if (user.hasNonNull("active") && !user.get("active").asBoolean(true)) {
            // Recorded even if compareWithStored later skips the user as not owned by this
            // connection.
            state.inactiveEntityIds.add(entityId);
            state.inactive.add(new InactiveUser(scimId, entityId));
            state.markProvableIfStale(entityId, lastModified);
            return;
        }

        // Memberships are looked up by SCIM id, since groups recorded them under the member's
        // value.
        state.batch.add(command(connection, entityId, user, scimId, state.groupIdsByUserScimId.getOrDefault(scimId, Set.of())));
        state.scimIdByEntityId.put(entityId, scimId);
        state.writtenUserEntityIds.add(entityId);
        state.markProvableIfStale(entityId, lastModified);
    }

    /**
     * Writes the buffered batch, then records the store's outcome for every entity and saves
     * the run's progress.
     */
    private void flush(State state, ScimConnection connection, AuthzCallerContext caller) {
        // An empty flush also skips the progress save.
        if (state.batch.isEmpty() && state.inactive.isEmpty()) {
            return;
        }

        state.run.requireBeforeDeadline();

        // Keeps the stored parents whose types this run does not cover.
        keepUncoveredParents(state, connection);

        // Inactive users are settled against the stored entities before the write.
        compareWithStored(state, connection);

        // The store gets a copy, since the batch is cleared after the write.
        BulkUpsertOutcome outcome = bulkUpsert.scimSyncUpsert(caller, List.copyOf(state.batch));
        state.wroteAny |= !outcome.written().isEmpty();

        // A reactivated user whose change date is not after the start marker shows that the
        // directory does not update that date.
        if (outcome.reactivatedEntityIds().stream().anyMatch(state.provable::contains)) {
            state.proofFound = true;
        }

        for (AuthzUpsertResult written : outcome.written()) {
            if (written.created()) {
                state.created += 1;
                state.record(changedEntity(written.entity(), ScimChangeReason.CREATED));
            } else {
                state.updated += 1;
                state.record(changedEntity(written.entity(), ScimChangeReason.UPDATED));
            }
            state.processed += 1;
        }
        for (AuthzEntity unchanged : outcome.unchanged()) {
            state.unchanged += 1;
            state.processed += 1;
            state.record(changedEntity(unchanged, ScimChangeReason.UNCHANGED));
        }
        for (BulkUpsertOutcome.SkippedUpsert skipped : outcome.skipped()) {
            // Falls back to the entity id when no SCIM id was recorded for it.
            String scimId = state.scimIdByEntityId.getOrDefault(skipped.entityId(), skipped.entityId());
            state.skip(
                skipped.storedType() != null
                    ? ScimSkippedUser.typeConflict(scimId, skipped.entityId())
                    : ScimSkippedUser.ownedByOtherSource(scimId, skipped.entityId(), skipped.ownerSource())
            );
        }

        state.batch.clear();
        state.scimIdByEntityId.clear();
        // A later stale record must not reuse a proof gathered in an earlier batch.
        state.provable.clear();
        state.run = runRepository.save(state.applyProgress());
    }

    /**
     * When the run does not cover groups, adds each entity's stored parents of uncovered
     * types to its command, so those memberships are not dropped by the write.
     */
    private void keepUncoveredParents(State state, ScimConnection connection) {
        Set<String> covered = coveredEntityTypes(state.run.scope());
        // When the run covers groups, the command's parents are the full group list. Otherwise the
        // write would replace the stored parents with the run's, which are empty for groups.
        if (covered.contains(GROUP_ENTITY_TYPE) || state.batch.isEmpty()) {
            return;
        }
        Map<String, List<EntityRef>> storedParents = new HashMap<>();
        for (AuthzEntity stored : entityRepository.findByEntityIds(
            connection.environmentId(),
            state.batch.stream().map(CreateOrReplaceAuthzEntityCommand::entityId).toList()
        )) {
            storedParents.put(stored.entityId(), stored.parents());
        }
        state.batch.replaceAll(command -> {
            List<EntityRef> parents = new ArrayList<>();
            for (EntityRef parent : storedParents.getOrDefault(command.entityId(), List.of())) {
                // Only parent types this run does not cover are kept. Parents of covered types
                // come from the command itself, and these kept parents go first.
                if (!covered.contains(parent.entityType())) {
                    parents.add(parent);
                }
            }
            if (parents.isEmpty()) {
                return command;
            }
            parents.addAll(command.parents());
            return command.withParents(parents);
        });
    }

    /**
     * Compares the staged inactive users with their stored entities. Users this connection
     * does not own are skipped; users already stored as inactive count as unchanged.
     */
    private void compareWithStored(State state, ScimConnection connection) {
        if (state.inactive.isEmpty()) {
            return;
        }
        // Only entities this connection owns are compared.
        Map<String, AuthzEntity> owned = new HashMap<>();
        for (AuthzEntity stored : entityRepository.findByEntityIds(
            connection.environmentId(),
            state.inactive.stream().map(InactiveUser::entityId).toList()
        )) {
            // A stored entity from another source, or no stored entity at all, leaves the inactive
            // user skipped below.
            if (connection.source().equals(stored.source())) {
                owned.put(stored.entityId(), stored);
            }
        }

        for (InactiveUser user : state.inactive) {
            AuthzEntity stored = owned.get(user.entityId());
            if (stored == null) {
                state.skip(ScimSkippedUser.inactive(user.scimId()));
                continue;
            }
            state.processed += 1;
            // A stored user that is still active counts as processed only. This method writes
            // nothing for it and does not record it as changed.
            if (!stored.active()) {
                state.unchanged += 1;
                state.record(changedEntity(stored, ScimChangeReason.UNCHANGED));
                continue;
            }
            // An active stored user now reported inactive without a newer change date shows
            // that the directory does not update that date.
            if (state.provable.contains(user.entityId())) {
                state.proofFound = true;
            }
        }
        state.inactive.clear();
    }

    static List<EntityRef> groupRefs(Collection<String> groupEntityIds) {
        return groupEntityIds.stream().map(groupEntityId -> new EntityRef(GROUP_ENTITY_TYPE, groupEntityId)).toList();
    }

    static ScimChangedEntity changedEntity(AuthzEntity entity, ScimChangeReason reason) {
        return new ScimChangedEntity(
            entity.entityId(),
            kindOf(entity),
            displayNameOf(entity),
            reason
        );
    }

    private static ScimEntityKind kindOf(AuthzEntity entity) {
        return GROUP_ENTITY_TYPE.equals(entity.entityType()) ? ScimEntityKind.GROUP : ScimEntityKind.USER;
    }

    private static @Nullable String displayNameOf(AuthzEntity entity) {
        return entity.attributes().get("displayName") instanceof String displayName && !displayName.isBlank()
            ? displayName
            : null;
    }

    private static CreateOrReplaceAuthzEntityCommand command(
        ScimConnection connection,
        String entityId,
        JsonNode user,
        String scimId,
        Collection<String> groupEntityIds
    ) {
        ScimAttributeMapping.Kind mapping = connection.attributeMapping().users();
        Map<String, Object> attributes = new LinkedHashMap<>();
        // Always written, whatever the mapping includes.
        attributes.put("scimId", scimId);
        // Only active users are written, so enabled is always true.
        if (mapping.includes("enabled")) {
            attributes.put("enabled", true);
        }
        putIfIncluded(attributes, mapping, "username", text(user, "userName"));
        putIfIncluded(attributes, mapping, "displayName", displayName(user));
        putIfIncluded(attributes, mapping, "email", primaryEmail(user));
        putIfIncluded(attributes, mapping, "externalId", text(user, "externalId"));
        // Mapped attributes are added last, so they replace any standard key of the same name.
        attributes.putAll(ScimAttributeMapping.mapped(mapping, user));

        return new CreateOrReplaceAuthzEntityCommand(
            connection.environmentId(),
            entityId,
            AuthzEntityKind.PRINCIPAL,
            USER_ENTITY_TYPE,
            attributes,
            groupRefs(groupEntityIds),
            connection.source(),
            Set.of(),
            true
        );
    }

    private static CreateOrReplaceAuthzEntityCommand groupCommand(
        ScimConnection connection,
        String entityId,
        PendingGroup group,
        Collection<String> parentGroupIds
    ) {
        ScimAttributeMapping.Kind mapping = connection.attributeMapping().groups();
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("scimId", group.scimId());
        // Both name and displayName come from the group's displayName, or its SCIM id.
        String label = group.displayName() != null ? group.displayName() : group.scimId();
        putIfIncluded(attributes, mapping, "name", label);
        putIfIncluded(attributes, mapping, "displayName", label);
        putIfIncluded(attributes, mapping, "externalId", group.externalId());
        // Added last, so a mapped attribute replaces the name, displayName or externalId set
        // above.
        attributes.putAll(group.mapped());

        return new CreateOrReplaceAuthzEntityCommand(
            connection.environmentId(),
            entityId,
            AuthzEntityKind.PRINCIPAL,
            GROUP_ENTITY_TYPE,
            attributes,
            groupRefs(parentGroupIds),
            connection.source(),
            Set.of(),
            true
        );
    }

    private static String primaryEmail(JsonNode user) {
        JsonNode emails = user.get("emails");
        // No primary entry gives the first entry's value; an empty array gives null.
        if (emails == null || !emails.isArray() || emails.isEmpty()) {
            return null;
        }
        for (JsonNode email : emails) {
            if (email.path("primary").asBoolean(false)) {
                return text(email, "value");
            }
        }
        return text(emails.get(0), "value");
    }

    private static String displayName(JsonNode user) {
        JsonNode name = user.get("name");
        // name.formatted wins over displayName. "  Ann   Lee " becomes "Ann Lee", and a blank
        // value counts as missing.
        String formatted = name == null ? null : collapseWhitespace(text(name, "formatted"));
        return formatted != null ? formatted : collapseWhitespace(text(user, "displayName"));
    }

    /**
     * Trims the value and collapses runs of whitespace into a single space.
     */
    private static String collapseWhitespace(String value) {
        return value == null ? null : value.strip().replaceAll("\\s+", " ");
    }

    private static void putIfIncluded(Map<String, Object> attributes, ScimAttributeMapping.Kind mapping, String key, String value) {
        if (value != null && mapping.includes(key)) {
            attributes.put(key, value);
        }
    }

    /**
     * The record's change date. A missing or unreadable one gives {@code null} rather than
     * failing the run.
     */
    private static @Nullable Instant lastModified(JsonNode user) {
        String value = text(user.get("meta"), "lastModified");
        if (value == null) {
            return null;
        }
        try {
            // A date that does not parse is treated like a missing one and counted as such.
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        // Objects, arrays, JSON null and blank strings all read as null.
        if (value == null || !value.isValueNode() || value.isNull()) {
            return null;
        }
        String text = value.asText();
        return text.isBlank() ? null : text;
    }

    /**
     * Fails once the counts together exceed a positive limit.
     */
    private static void requireWithinLimit(Map<ScimEntityKind, Long> counts, int limit) {
        // A limit of zero or less means no limit, and the check is strictly greater. With a limit
        // of 100, 60 groups plus 40 users pass, and 60 plus 41 fail.
        if (limit > 0 && counts.values().stream().mapToLong(Long::longValue).sum() > limit) {
            throw ScimSyncLimitExceededException.declared(counts, limit);
        }
    }

    /**
     * Fetches one page of a directory resource.
     */
    @FunctionalInterface
    private interface PageFetcher {
        ScimDirectoryClient.ScimResourcePage fetch(ScimDirectoryClient.ScimPageQuery query);
    }

    /** A group read from the directory and not yet written. */
    private record PendingGroup(String scimId, String displayName, String externalId, Map<String, Object> mapped) {}

    /**
     * An inactive user staged for comparison with its stored entity.
     */
    private record InactiveUser(String scimId, String entityId) {}

    private static final class State {

        private ScimSyncRun run;
        private final int limit;
        private final List<CreateOrReplaceAuthzEntityCommand> batch = new ArrayList<>();
        private final List<InactiveUser> inactive = new ArrayList<>();

        /** entityId -> scimId, valid only for the records of the current batch. */
        private final Map<String, String> scimIdByEntityId = new HashMap<>();

        /** The entity ids staged by this run. */
        private final Set<String> seenEntityIds = new HashSet<>();
        private final Set<String> seenScimIds = new HashSet<>();
        private final Set<String> seenGroupScimIds = new HashSet<>();

        /** user scimId -> entity ids of the groups it is a member of. */
        private final Map<String, Set<String>> groupIdsByUserScimId = new LinkedHashMap<>();

        private final Set<String> inactiveEntityIds = new LinkedHashSet<>();
        private final Set<String> writtenUserEntityIds = new LinkedHashSet<>();

        private final Map<ScimEntityKind, Long> totals = new LinkedHashMap<>();
        private final Map<ScimEntityKind, Long> fetchedByKind = new LinkedHashMap<>();
        private final Map<ScimEntityKind, Long> processedByFinishedPhase = new HashMap<>();
        private @Nullable ScimEntityKind phase;
        private long processedBeforePhase;
        private boolean wroteAny;
        private boolean truncated;

        /**
         * Entity ids staged in the current batch whose change date is not after the start
         * marker. <strong>Cleared at every flush</strong>.
         */
        private final Set<String> provable = new HashSet<>();
        /**
         * The connection's synced-up-to marker when the run started.
         */
        private final @Nullable Instant markAtStart;
        private final boolean flaggedAtStart;
        /**
         * Set once the run has shown that the directory does not update change dates.
         */
        private boolean proofFound;
        private long fetched;
        private long fetchedWithoutId;
        private long processed;
        private long created;
        private long updated;
        private long unchanged;
        private long fellBackToId;
        /**
         * Users read from the directory, duplicates excluded.
         */
        private long fetchedUsers;
        private long missingLastModifiedCount;
        private Instant maxLastModified;

        /**
         * A limit of zero or less disables every limit check.
         */
        private State(ScimSyncRun run, ScimConnection connection, int limit) {
            this.run = run;
            this.limit = limit;
            this.markAtStart = connection.syncedUpTo();
            this.flaggedAtStart = connection.lastModifiedFrozen();
        }

        /**
         * Reads the record's change date, counting users without one and tracking the newest.
         */
        private @Nullable Instant trackMeta(JsonNode user) {
            fetchedUsers += 1;
            Instant lastModified = ScimDirectoryImportDomainService.lastModified(user);
            if (lastModified == null) {
                missingLastModifiedCount += 1;
            } else if (maxLastModified == null || lastModified.isAfter(maxLastModified)) {
                maxLastModified = lastModified;
            }
            return lastModified;
        }

        /**
         * Marks an entity whose change date is not after the start marker, until proof has
         * been found.
         */
        private void markProvableIfStale(String entityId, @Nullable Instant lastModified) {
            // A connection with no marker yet, or a record without a date, cannot prove anything.
            // After proof is found, marking stops.
            if (proofFound || markAtStart == null || lastModified == null) {
                return;
            }
            if (!lastModified.isAfter(markAtStart)) {
                provable.add(entityId);
            }
        }

        /**
         * {@code true} once the connection must always read the directory in full.
         */
        private boolean frozen() {
            // Once flagged on the connection, the dates stay frozen for every later run.
            return flaggedAtStart || proofFound;
        }

        /**
         * The newest change date this run covered, or {@code null} when the run was truncated,
         * read no users, met a user without a readable date, or found the dates frozen.
         */
        private @Nullable Instant syncedUpTo() {
            // Any of these means the run cannot prove it saw every change up to a date, so no
            // marker is kept.
            if (truncated || fetchedUsers == 0 || missingLastModifiedCount > 0 || frozen()) {
                return null;
            }
            return maxLastModified;
        }

        private void declare(ScimEntityKind kind, long total) {
            totals.put(kind, total);
            // The run's total is the sum of every kind declared so far.
            run = run.withTotal(totals.values().stream().mapToLong(Long::longValue).sum());
        }

        private Map<ScimEntityKind, Long> totals() {
            return new LinkedHashMap<>(totals);
        }

        private Map<ScimEntityKind, Long> totalsWith(ScimEntityKind kind, long count) {
            Map<ScimEntityKind, Long> counts = totals();
            counts.put(kind, count);
            return counts;
        }

        /**
         * {@code true} once the records read have reached a positive limit.
         */
        private boolean reachedLimit() {
            // Records without an id count one each, since they never enter a seen set.
            return limit > 0 && seenScimIds.size() + seenGroupScimIds.size() + fetchedWithoutId >= limit;
        }

        private void admit(ScimEntityKind kind, boolean withoutId) {
            fetchedByKind.merge(kind, 1L, Long::sum);
            if (withoutId) {
                fetchedWithoutId += 1;
            }
        }

        /**
         * Freezes the finished phase's progress and starts counting the next one from the
         * records processed so far.
         */
        private void beginPhase(ScimEntityKind next) {
            if (phase != null) {
                // The finished phase keeps what it processed; the next phase counts from the
                // current total.
                processedByFinishedPhase.put(phase, processed - processedBeforePhase);
            }
            phase = next;
            processedBeforePhase = processed;
        }

        private List<ScimSyncPhase> phases() {
            List<ScimSyncPhase> phases = new ArrayList<>();
            for (Map.Entry<ScimEntityKind, Long> total : totals.entrySet()) {
                ScimEntityKind kind = total.getKey();
                // Only declared kinds appear, and the running phase reports what it has processed
                // since it began.
                long done = kind == phase ? processed - processedBeforePhase : processedByFinishedPhase.getOrDefault(kind, 0L);
                phases.add(new ScimSyncPhase(kind, total.getValue(), done));
            }
            return phases;
        }

        private void warn(String reason) {
            run = run.addWarning(reason);
        }

        /** Adds a warning ahead of the others. */
        private void warnFirst(String reason) {
            run = run.addWarningFirst(reason);
        }

        /**
         * A skipped user was fetched and deliberately not imported; it still counts as
         * processed.
         */
        private void skip(ScimSkippedUser entry) {
            // skip() advances processed; note() does not, for records already counted elsewhere.
            processed += 1;
            run = run.addSkipped(entry);
        }

        /** A finding for a user already counted: it must not advance progress twice. */
        private void note(ScimSkippedUser entry) {
            run = run.addSkipped(entry);
        }

        private void record(ScimChangedEntity entry) {
            run = run.addChanged(entry);
        }

        /**
         * Updates the held run as well as returning it, so later saves start from this progress.
         */
        private ScimSyncRun applyProgress() {
            run = run
                .withProgress(fetched, processed, created, updated)
                .toBuilder()
                .unchanged(unchanged)
                .build()
                .withFellBackToId(fellBackToId)
                .withPhases(phases());
            return run;
        }
    }
}
