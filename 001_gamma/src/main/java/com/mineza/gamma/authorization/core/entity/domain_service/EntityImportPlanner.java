/*
 * Turns a parsed entity import file into an in-memory plan with a status for each row, the
 * relations each row points at, the empty stub entities to create, blocking errors, the ordered
 * write commands and a SHA-256 digest of the plan. plan() runs fixed steps in order: index
 * overrides, mark duplicates, fetch stored entities in one repository query, decide each row, then
 * mark write collisions. Relations come only after that, because they depend on which rows end up
 * written. Resolving them can add stubs and record their ids in the shared plannedTypes map. The
 * entity limit, duplicate-id and cycle checks then run over the complete write list, which is
 * returned in the plan rather than executed here.
 */
package com.mineza.gamma.authorization.core.entity.domain_service;

import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.model.EntityImportFormat;
import com.mineza.gamma.authorization.core.entity.model.EntityImportOverride;
import com.mineza.gamma.authorization.core.entity.model.EntityImportPlan;
import com.mineza.gamma.authorization.core.entity.model.ImportedEntity;
import com.mineza.gamma.authorization.core.entity.model.ParsedEntityImport;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEngineUid;
import com.mineza.gamma.authorization.service.AuthzEntityRefAttributes;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.DomainService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Plan phase of the import: decide what every entity in the file will do, with nothing written.
 *
 * <p>Each row is decided on its own first, then the relations and stubs of the rows to write are
 * computed, and finally the whole write set is checked at once: the entity limit, duplicate ids
 * and cycles among parents.
 *
 * <p>The stored entities the file touches are fetched in one query, and relations resolve
 * against that map.
 */
@DomainService
@RequiredArgsConstructor
public class EntityImportPlanner {

    /**
     * Attribute name given to parent relations. '(' sorts before letters, digits and '_', so
     * parent relations come ahead of attributes named that way in both sort orders.
     */
    static final String PARENT_LABEL = "(parent)";
    static final String ACTION_MESSAGE =
        "Actions are managed on the Actions page and the engine never reads them from the store, " +
        "so the import skips them.";
    /**
     * Statuses whose rows produce a write. Draft.written tests against this set, so collisions,
     * plannedTypes, writtenUids, stub creation and the writes list all see only NEW and REPLACE
     * rows.
     */
    private static final Set<EntityImportPlan.RowStatus> WRITTEN = EnumSet.of(
        EntityImportPlan.RowStatus.NEW,
        EntityImportPlan.RowStatus.REPLACE
    );
    /**
     * Final order of a row's relations, using canonical types. The row output and the hash built
     * from it follow this order.
     */
    private static final Comparator<EntityImportPlan.Relation> RELATION_ORDER = Comparator
        .comparing(EntityImportPlan.Relation::attribute)
        .thenComparing(EntityImportPlan.Relation::targetType)
        .thenComparing(EntityImportPlan.Relation::targetId);
    /**
     * Order of the raw references before they are resolved, using the types as written. Stubs are
     * created on first sight and then recorded in plannedTypes, so this order decides which
     * reference creates a stub and what later references see.
     */
    private static final Comparator<Map.Entry<String, AuthzEntityRefAttributes.Ref>> REF_ORDER = Comparator
        .<Map.Entry<String, AuthzEntityRefAttributes.Ref>, String>comparing(Map.Entry::getKey)
        .thenComparing(e -> e.getValue().type())
        .thenComparing(e -> e.getValue().id());

    /**
     * Only read here, through one findByEntityIds call per plan.
     */
    private final AuthzEntityRepository repository;
    private final AuthzTargetResolver targetResolver;
    private final EntityCycleValidationDomainService cycleValidation;

    /**
     * Plans what every entity in the file will do, in memory, writing nothing.
     *
     * @param parsed   what the parser made of the file
     * @param defaultKind the kind applied to entities whose kind nothing else decides
     * @param maxEntities the {@code gravitee.authz.bulk.max-entities} limit, counting created stubs
     */
    public EntityImportPlan plan(
        String environmentId,
        ParsedEntityImport parsed,
        List<EntityImportOverride> overrides,
        AuthzEntityKind defaultKind,
        int maxEntities
    ) {
        // File-level parse errors short-circuit everything: the plan carries those errors as
        // blocking, with no rows, stubs or writes. The hash still covers the format and the
        // errors.
        if (!parsed.errors().isEmpty()) {
            return build(parsed.format(), List.of(), new LinkedHashMap<>(), parsed.errors(), List.of());
        }

        // An override with an index applies to that row. One without an index but with a stub type
        // and id applies to a stub. Any other override is ignored, and a later override for the
        // same row or stub replaces an earlier one.
        Map<Integer, EntityImportOverride> rowOverrides = new HashMap<>();
        Map<AuthzEntityRefAttributes.Ref, EntityImportOverride> stubOverrides = new HashMap<>();
        for (var override : overrides) {
            if (override.index() != null) {
                rowOverrides.put(override.index(), override);
            } else if (override.stubType() != null && override.stubId() != null) {
                // The stub type is canonicalised so the key matches the ones stubRelation builds
                // from canonical types.
                stubOverrides.put(
                    new AuthzEntityRefAttributes.Ref(
                        AuthzEngineUid.canonicalType(override.stubType()),
                        override.stubId()
                    ),
                    override
                );
            }
        }

        // One Draft per parsed entity, in file order. The constructor applies the override id,
        // canonicalises the declared type and marks rows with parse errors INVALID.
        List<Draft> drafts = parsed
            .entities()
            .stream()
            .map(entity -> new Draft(entity, rowOverrides.get(entity.index())))
            .toList();

        // Runs before decide, so rows marked DUPLICATE already have a status and are never
        // decided.
        markDuplicates(drafts);
        // Keyed by id alone, so a stored entity of any type is found for an id.
        Map<String, AuthzEntity> stored = stored(environmentId, drafts);
        for (var draft : drafts) {
            if (draft.status == null) {
                // The lookup uses the effective id, which is the overridden one when an override
                // renamed the row.
                decide(environmentId, draft, stored.get(draft.entityId), parsed.format(), defaultKind);
            }
        }
        // Needs the effective ids and statuses set by decide. Rows it turns into CONFLICT stop
        // counting as written, so they are left out of plannedTypes and writes below.
        markWriteCollisions(drafts);

        // plannedTypes maps each written id to its type, and writtenUids holds their type and id
        // pairs. renamedUids holds the file's own uid for renamed rows. For example, a User row
        // "alice" overridden to "alice2" adds User::alice2 to writtenUids and User::alice to
        // renamedUids.
        Map<String, String> plannedTypes = new HashMap<>();
        Set<AuthzEntityRefAttributes.Ref> writtenUids = new HashSet<>();
        Set<AuthzEntityRefAttributes.Ref> renamedUids = new HashSet<>();
        for (var draft : drafts) {
            if (draft.written()) {
                plannedTypes.put(draft.entityId, draft.effectiveType());
                writtenUids.add(new AuthzEntityRefAttributes.Ref(draft.effectiveType(), draft.entityId));
                if (draft.renamed()) {
                    renamedUids.add(new AuthzEntityRefAttributes.Ref(draft.effectiveType(), draft.source.id()));
                }
            }
        }

        // A LinkedHashMap, so stubs keep the order in which they were first referenced, and that
        // order carries into the writes list.
        LinkedHashMap<AuthzEntityRefAttributes.Ref, PlannedStub> stubs = new LinkedHashMap<>();
        for (var draft : drafts) {
            // CONFLICT rows keep their command, so they get relations too. The not-written branch
            // in relations stops them from creating stubs.
            if (draft.command != null) {
                draft.relations =
                    relations(environmentId, draft, writtenUids, plannedTypes, renamedUids, stored, stubOverrides, defaultKind, stubs);
            }
        }

        List<CreateOrReplaceAuthzEntityCommand> writes = new ArrayList<>();
        // Written rows come first in file order, then stubs in creation order.
        drafts.stream().filter(Draft::written).forEach(draft -> writes.add(draft.command));
        stubs.values().forEach(stub -> writes.add(stub.command()));

        List<String> blocking = new ArrayList<>();
        // Stubs count toward the limit. For example, with a limit of 100, 95 written rows and 8
        // stubs make 103 writes, which is reported as 95 from the file plus 8 created empty.
        if (writes.size() > maxEntities) {
            blocking.add(
                writes.size() - stubs.size() + " entities from the file plus " + stubs.size() +
                    " created empty exceed the import limit of " + maxEntities + " (gravitee.authz.bulk.max-entities)."
            );
        }
        Set<String> seen = new HashSet<>();
        // seen.add returns false on a repeat, so only the first id that appears twice across rows
        // and stubs is reported.
        writes.stream().map(CreateOrReplaceAuthzEntityCommand::entityId).filter(id -> !seen.add(id)).findFirst()
            .ifPresent(id -> blocking.add("Two entities in this import share the id " + id + "."));

        // Parents whose id is held by an entity of another type are left out of the cycle check.
        Map<String, List<EntityRef>> pendingParents = new LinkedHashMap<>();
        // Every write, stubs included with their empty parent lists, goes into the map handed to
        // the batch cycle check.
        writes.forEach(command ->
            pendingParents.put(
                command.entityId(),
                command
                    .parents()
                    .stream()
                    .filter(parent -> !heldByAnotherType(parent, plannedTypes, stored))
                    .toList()
            )
        );
        // Every id the check reports is joined into one blocking message.
        List<String> cyclic = cycleValidation.validateBatch(environmentId, pendingParents);
        if (!cyclic.isEmpty()) {
            blocking.add("parents would create a circular reference among entities: " + String.join(", ", cyclic));
        }

        // Every draft yields a row, skipped and invalid ones included. Rows without a command
        // report an empty relation list.
        List<EntityImportPlan.Row> rows = drafts
            .stream()
            .map(d ->
                new EntityImportPlan.Row(
                    d.source.index(),
                    d.source.type(),
                    d.source.id(),
                    d.entityId,
                    d.effectiveType(),
                    d.kind,
                    d.kindSource,
                    d.status,
                    d.message,
                    d.relations
                )
            )
            .toList();
        return build(parsed.format(), rows, stubs, blocking, writes);
    }

    /**
     * Whether the parent's id is taken, in this import or in the store, by an entity of another type.
     */
    private static boolean heldByAnotherType(
        EntityRef parent,
        Map<String, String> plannedTypes,
        Map<String, AuthzEntity> stored
    ) {
        // The parent type is canonicalised so it compares equal to planned and stored types. For
        // example, parent Group::"x" is held by another type when x is planned, or stored, as
        // User.
        String type = AuthzEngineUid.canonicalType(parent.entityType());
        String planned = plannedTypes.get(parent.entityId());
        AuthzEntity existing = stored.get(parent.entityId());
        return (planned != null && !planned.equals(type)) || (existing != null && !existing.entityType().equals(type));
    }

    /**
     * Rows that share a declared type and id are all marked duplicate, not only the extra copies.
     *
     * <p>Rows that already have a status, such as a parse error, are left out.
     */
    private void markDuplicates(List<Draft> drafts) {
        // Groups on the canonical declared type and the file id, not the overridden id. Rows with
        // no declared type group together under a null type. The LinkedHashMap keeps groups in
        // first-seen order.
        Map<AuthzEntityRefAttributes.Ref, List<Draft>> byUid = drafts
            .stream()
            .filter(d -> d.status == null)
            .collect(Collectors.groupingBy(d -> new AuthzEntityRefAttributes.Ref(d.fileType, d.source.id()), LinkedHashMap::new, Collectors.toList()));
        byUid.values().stream().filter(group -> group.size() > 1).forEach(group -> {
            // Example: User rows "alice" at indexes 0 and 3 give User::"alice" appears 2 times in
            // the file (positions 1, 4). An untyped id shows only as "alice".
            String label = (group.getFirst().fileType == null ? "" : group.getFirst().fileType + "::") + "\"" + group.getFirst().source.id() + "\"";
            String message = label + " appears " + group.size() + " times in the file (positions " + positions(group) + "). Remove the extra copies from the file.";
            group.forEach(d -> {
                d.status = EntityImportPlan.RowStatus.DUPLICATE;
                d.message = message;
            });
        });
    }

    /**
     * Rows to be written that end up on the same id are all marked conflicting.
     */
    private void markWriteCollisions(List<Draft> drafts) {
        // Groups written rows by effective id whatever their type. This catches rows that
        // overrides move onto the same id, and a typed and an untyped row that share an id.
        Map<String, List<Draft>> byId = drafts
            .stream()
            .filter(Draft::written)
            .collect(Collectors.groupingBy(d -> d.entityId, LinkedHashMap::new, Collectors.toList()));
        byId.forEach((entityId, group) -> {
            if (group.size() < 2) {
                return;
            }
            // The LinkedHashSet lists each type once. Two User rows and a Group row print "User
            // and Group".
            Set<String> types = group.stream().map(Draft::effectiveType).collect(Collectors.toCollection(LinkedHashSet::new));
            String message =
                entityId + " is used by " + String.join(" and ", types) + " entities in this import (positions " +
                positions(group) + "). Give one of them another id.";
            group.forEach(d -> {
                d.status = EntityImportPlan.RowStatus.CONFLICT;
                d.message = message;
            });
        });
    }

    /**
     * One query for the whole file: ids to import, parents, and the ids referenced from attributes.
     */
    private Map<String, AuthzEntity> stored(String environmentId, List<Draft> drafts) {
        // Gathers the effective id of each row, every parent id and every reference id in the
        // converted attributes. It does so for every row, including invalid and duplicate ones.
        // Types are not collected, so entities of any type come back for these ids.
        Set<String> entityIds = new LinkedHashSet<>();
        for (var draft : drafts) {
            if (draft.entityId != null) {
                entityIds.add(draft.entityId);
            }
            draft.source.parents().forEach(parent -> entityIds.add(parent.entityId()));
            AuthzEntityRefAttributes.refsOf(draft.attributes).forEach(entry -> entityIds.add(entry.getValue().id()));
        }
        Map<String, AuthzEntity> stored = new HashMap<>();
        repository.findByEntityIds(environmentId, entityIds).forEach(entity -> stored.put(entity.entityId(), entity));
        return stored;
    }

    /**
     * Checks run in order: type syntax, ownership by another source, action type, kind, building
     * the command and validating targets, then comparison with the stored entity. Every early
     * return leaves the command null, so the row gets neither relations nor a write.
     */
    private void decide(
        String environmentId,
        Draft draft,
        AuthzEntity existing,
        EntityImportFormat format,
        AuthzEntityKind defaultKind
    ) {
        ImportedEntity source = draft.source;

        // Identifiers start with a letter or underscore and may be joined by "::". For example,
        // App::User passes, while 1User and App:User become INVALID. A row with no declared type
        // skips this check.
        if (draft.fileType != null && !draft.fileType.matches("^[_a-zA-Z][_a-zA-Z0-9]*(?:::[_a-zA-Z][_a-zA-Z0-9]*)*$")) {
            draft.status = EntityImportPlan.RowStatus.INVALID;
            draft.message = "The entity type " + source.type() + " is not valid. Fix it in the file.";
            return;
        }

        // An entity that is not local is managed elsewhere and is never written by the import.
        if (existing != null && !"local".equals(existing.source())) {
            // Declaring another type than the stored one is a conflict; otherwise the row is skipped.
            if (draft.fileType != null && !draft.fileType.equals(existing.entityType())) {
                draft.status = EntityImportPlan.RowStatus.CONFLICT;
                draft.message = takenBy(draft.entityId, existing.entityType());
            } else {
                draft.status = EntityImportPlan.RowStatus.SKIPPED_OWNED;
                draft.message = draft.entityId + " is managed by " + existing.source() + " and is skipped.";
            }
            return;
        }

        // The type from the file, or else the stored one, decides whether the row is an action.
        String type = draft.fileType != null ? draft.fileType : (existing != null ? existing.entityType() : null);
        if (AuthzEntity.isActionType(type)) {
            draft.status = EntityImportPlan.RowStatus.SKIPPED_ACTION;
            draft.message = ACTION_MESSAGE;
            return;
        }

        // A stored entity's kind is passed on only when its type matches. A row taking an id held
        // by another type does not inherit that entity's kind.
        AuthzEntity sameType = existing != null && existing.entityType().equals(type) ? existing : null;
        // An override's kind beats the file's kind.
        ResolvedKind resolved = resolveKind(overrideKind(draft.override), source.kind(), sameType, type, defaultKind);
        draft.kind = resolved.kind();
        draft.kindSource = resolved.source();

        // RAW rows keep the stored internal attributes and description the file does not carry;
        // a new RAW row gets its id as display name.
        Map<String, Object> attributes = new LinkedHashMap<>(draft.attributes);
        if (format == EntityImportFormat.RAW) {
            if (existing != null) {
                existing.attributes().forEach((key, value) -> {
                    // Only keys that start with "_" and the description are carried over.
                    // putIfAbsent lets the file's own values win, so a stored _displayName
                    // survives only when the file lacks one.
                    if (key.startsWith("_") || key.equals("description")) {
                        attributes.putIfAbsent(key, value);
                    }
                });
            } else {
                // For example, a new RAW row "alice" gets _displayName "alice" unless the file
                // already set one.
                attributes.putIfAbsent("_displayName", source.id());
            }
        }

        // Building the command may throw a bean-validation or argument error, and so may
        // validating targets, which runs only when there are any. Either failure makes the row
        // INVALID with its command cleared.
        try {
            draft.command =
                new CreateOrReplaceAuthzEntityCommand(
                    environmentId,
                    draft.entityId,
                    draft.kind,
                    type,
                    attributes,
                    source.parents(),
                    "local",
                    source.targets(),
                    null
                );
            if (!draft.command.targets().isEmpty()) {
                targetResolver.validateTargets(environmentId, draft.command.targets());
            }
        } catch (jakarta.validation.ConstraintViolationException | IllegalArgumentException e) {
            draft.command = null;
            draft.status = EntityImportPlan.RowStatus.INVALID;
            draft.message = readable(e);
            return;
        }

        // A stored entity of another type gives CONFLICT but keeps the command, so the row still
        // shows its relations and is not written.
        if (existing == null) {
            draft.status = EntityImportPlan.RowStatus.NEW;
        } else if (!existing.entityType().equals(draft.command.entityType())) {
            draft.status = EntityImportPlan.RowStatus.CONFLICT;
            draft.message = takenBy(draft.entityId, existing.entityType());
        } else {
            draft.status = EntityImportPlan.RowStatus.REPLACE;
        }

        // The row is still written, without its tags.
        if (draft.written() && source.hasTags()) {
            // Set only on written rows, which carry no other message at this point.
            draft.message = "Tags are not imported.";
        }
    }

    /**
     * Without an override the kind is null, so resolveKind moves on to the file's kind.
     */
    private static AuthzEntityKind overrideKind(EntityImportOverride override) {
        return override == null ? null : override.kind();
    }

    /**
     * The kind of an entity: an explicit answer, then the kind in the file, then the kind an
     * existing entity keeps, then the kind registered for the type, then the default.
     */
    private static ResolvedKind resolveKind(
        AuthzEntityKind overridden,
        AuthzEntityKind inFile,
        AuthzEntity existing,
        String type,
        AuthzEntityKind defaultKind
    ) {
        // Stubs call this with no file kind and no existing entity, so their kind comes from an
        // override, then the type, then the default.
        if (overridden != null) {
            return new ResolvedKind(overridden, EntityImportPlan.KindSource.OVERRIDE);
        }
        if (inFile != null) {
            return new ResolvedKind(inFile, EntityImportPlan.KindSource.FILE);
        }
        if (existing != null && existing.kind() != null) {
            return new ResolvedKind(existing.kind(), EntityImportPlan.KindSource.EXISTING);
        }
        AuthzEntityKind registered = AuthzEngineUid.kindForType(type);
        if (registered != null) {
            return new ResolvedKind(registered, EntityImportPlan.KindSource.TYPE);
        }
        return new ResolvedKind(defaultKind, EntityImportPlan.KindSource.DEFAULT);
    }

    private static String takenBy(String entityId, String type) {
        return entityId + " is already used by an entity of type " + type + ". Give this entity another id.";
    }

    // -- relations: what each relation targets, decided against the map ------------------------

    private List<EntityImportPlan.Relation> relations(
        String environmentId,
        Draft draft,
        Set<AuthzEntityRefAttributes.Ref> writtenUids,
        Map<String, String> plannedTypes,
        Set<AuthzEntityRefAttributes.Ref> renamedUids,
        Map<String, AuthzEntity> stored,
        Map<AuthzEntityRefAttributes.Ref, EntityImportOverride> stubOverrides,
        AuthzEntityKind defaultKind,
        LinkedHashMap<AuthzEntityRefAttributes.Ref, PlannedStub> stubs
    ) {
        // Parents plus the reference-valued attributes, minus plain text; targets are not relations.
        List<Map.Entry<String, AuthzEntityRefAttributes.Ref>> refs = new ArrayList<>();
        // Uses the command's attributes, so in RAW format the references kept from the stored
        // entity are resolved too.
        draft.command.parents().forEach(parent -> refs.add(Map.entry(PARENT_LABEL, new AuthzEntityRefAttributes.Ref(parent.entityType(), parent.entityId()))));
        AuthzEntityRefAttributes.refsOf(draft.command.attributes())
            .stream()
            .filter(e -> !AuthzEntityRefAttributes.isPlainText(e.getKey()))
            .forEach(refs::add);
        // Sorting before resolution makes stub creation and the plannedTypes updates follow a
        // fixed order.
        refs.sort(REF_ORDER);

        List<EntityImportPlan.Relation> relations = new ArrayList<>(refs.size());
        for (var entry : refs) {
            String attribute = entry.getKey();
            // Canonicalised so the key matches writtenUids, renamedUids and the stub keys.
            String type = AuthzEngineUid.canonicalType(entry.getValue().type());
            String id = entry.getValue().id();
            var key = new AuthzEntityRefAttributes.Ref(type, id);
            boolean renamed = renamedUids.contains(key);
            AuthzEntity existing = stored.get(id);
            String planned = plannedTypes.get(id);

            // Branch order matters: rows in this import first, then actions, then the stored
            // entity of the same type. Ids taken at another type come next, and only then a stub.
            // For example, Group::"admins" stored as a User dangles with "already used by an
            // entity of type User".
            if (writtenUids.contains(key)) {
                String note = renamed
                    ? "Points at " + type + "::\"" + id + "\", which this import renames; another row in this import now holds that id."
                    : null;
                relations.add(new EntityImportPlan.Relation(attribute, type, id, EntityImportPlan.TargetState.IN_FILE, renamed, note));
            } else if (AuthzEntity.isActionType(type)) {
                relations.add(dangling(attribute, type, id, renamed, "Points at an action; an import never creates actions."));
            } else if (existing != null && existing.entityType().equals(type)) {
                String note = renamed
                    ? "Points at " + type + "::\"" + id + "\", which this import renames; it keeps pointing at the existing entity."
                    : null;
                relations.add(new EntityImportPlan.Relation(attribute, type, id, EntityImportPlan.TargetState.IN_STORE, renamed, note));
            } else if (existing != null) {
                // Taken at another type in the store: no entity is created.
                relations.add(dangling(attribute, type, id, renamed, id + " is already used by an entity of type " + existing.entityType() + ", so no entity is created."));
            } else if (planned != null && !planned.equals(type)) {
                // Taken at another type by an entity of this import: no entity is created.
                relations.add(dangling(attribute, type, id, renamed, id + " is used by an entity of type " + planned + " in this import, so no entity is created."));
            } else if (!draft.written()) {
                // This row is not imported, so nothing is created for its references.
                relations.add(dangling(attribute, type, id, renamed, "Nothing is created for it because this entity is not imported."));
            } else {
                // Only a written row can create a stub.
                relations.add(stubRelation(environmentId, attribute, type, id, renamed, plannedTypes, stubOverrides, defaultKind, stubs));
            }
        }
        // Sorted again because canonicalising can change the order REF_ORDER gave the raw types.
        relations.sort(RELATION_ORDER);
        return relations;
    }

    /**
     * A DANGLING relation always carries the reason as its message.
     */
    private static EntityImportPlan.Relation dangling(String attribute, String type, String id, boolean renamed, String message) {
        return new EntityImportPlan.Relation(attribute, type, id, EntityImportPlan.TargetState.DANGLING, renamed, message);
    }

    private EntityImportPlan.Relation stubRelation(
        String environmentId,
        String attribute,
        String type,
        String id,
        boolean renamed,
        Map<String, String> plannedTypes,
        Map<AuthzEntityRefAttributes.Ref, EntityImportOverride> stubOverrides,
        AuthzEntityKind defaultKind,
        LinkedHashMap<AuthzEntityRefAttributes.Ref, PlannedStub> stubs
    ) {
        var key = new AuthzEntityRefAttributes.Ref(type, id);
        String message = renamed
            ? "Points at " + type + "::\"" + id + "\", which this import renames; an empty entity is created for it."
            : null;

        // A later reference to the same stub reuses it: no second command, and its kind is not
        // resolved again.
        if (stubs.containsKey(key)) {
            return new EntityImportPlan.Relation(attribute, type, id, EntityImportPlan.TargetState.STUB, renamed, message);
        }

        var override = stubOverrides.get(key);
        // The stub override is looked up by canonical type and id, matching how plan keyed it.
        ResolvedKind resolved = resolveKind(override == null ? null : override.kind(), null, null, type, defaultKind);

        try {
            // A stub has its id as display name, no parents and the local source.
            var stub = new CreateOrReplaceAuthzEntityCommand(
                environmentId,
                id,
                resolved.kind(),
                type,
                Map.of("_displayName", id),
                List.of(),
                "local"
            );
            // Registered only after the command is built, so a rejected stub neither counts toward
            // the writes nor takes the id.
            stubs.put(key, new PlannedStub(stub, resolved.source()));
            // A stub holds the id: later references to it at another type see it as taken.
            plannedTypes.put(id, type);
            return new EntityImportPlan.Relation(attribute, type, id, EntityImportPlan.TargetState.STUB, renamed, message);
        } catch (jakarta.validation.ConstraintViolationException | IllegalArgumentException e) {
            // A referenced id is not always a valid entity id: the relation dangles instead of
            // the whole import failing.
            return dangling(attribute, type, id, renamed, "No entity can be created for it: " + readable(e));
        }
    }

    // -- shapes --------------------------------------------------------------------------------

    private static String readable(RuntimeException e) {
        // Each violation reads "field: message". They are sorted before joining, so the same set
        // always gives the same text, and the hash that includes it stays the same.
        if (e instanceof jakarta.validation.ConstraintViolationException violations) {
            return violations
                .getConstraintViolations()
                .stream()
                .map(v -> leafName(v.getPropertyPath()) + ": " + v.getMessage())
                .sorted()
                .collect(Collectors.joining(", "));
        }
        // Any other error contributes its own message unchanged.
        return e.getMessage();
    }

    /** The field a rejection is about, without the bean and method names path nodes are prefixed with. */
    private static String leafName(jakarta.validation.Path path) {
        // Keeps the name of the last node. An empty path yields null.
        String name = null;
        for (var node : path) {
            name = node.getName();
        }
        return name;
    }

    private EntityImportPlan build(
        EntityImportFormat format,
        List<EntityImportPlan.Row> rows,
        LinkedHashMap<AuthzEntityRefAttributes.Ref, PlannedStub> plannedStubs,
        List<String> blocking,
        List<CreateOrReplaceAuthzEntityCommand> writes
    ) {
        // Listed in creation order. hashOf sorts its own copy.
        List<EntityImportPlan.Stub> stubs = plannedStubs
            .values()
            .stream()
            .map(stub -> new EntityImportPlan.Stub(stub.command().entityType(), stub.command().entityId(), stub.command().kind(), stub.kindSource()))
            .toList();
        // The blocking errors and writes are copied into the plan. The hash covers rows, stubs and
        // blocking errors, not the write commands.
        return new EntityImportPlan(format, rows, stubs, List.copyOf(blocking), hashOf(format, rows, stubs, blocking), List.copyOf(writes));
    }

    /**
     * A SHA-256 digest of a canonical string over the plan: rows, relations, stubs and blocking errors.
     */
    private static String hashOf(
        EntityImportFormat format,
        List<EntityImportPlan.Row> rows,
        List<EntityImportPlan.Stub> stubs,
        List<String> blocking
    ) {
        // One line per row holds index|id|type|kind|status, followed by |attribute>type::id=STATE
        // and the renamed flag for each relation. Messages, kind sources and the file's own type
        // and id are left out, so changing only those leaves the hash unchanged.
        StringBuilder canonical = new StringBuilder(String.valueOf(format));
        for (var row : rows) {
            canonical.append('\n').append(row.index()).append('|').append(row.entityId()).append('|').append(row.entityType());
            canonical.append('|').append(row.kind()).append('|').append(row.status());
            for (var relation : row.relations()) {
                canonical
                    .append('|')
                    .append(relation.attribute())
                    .append('>')
                    .append(relation.targetType())
                    .append("::");
                // The renamed flag is appended straight after the state, for example
                // =IN_STOREfalse.
                canonical.append(relation.targetId()).append('=').append(relation.state()).append(relation.pointsAtRenamedRow());
            }
        }
        // Sorted by type, then id, so the order in which stubs were created does not affect the
        // hash.
        stubs
            .stream()
            .sorted(Comparator.comparing(EntityImportPlan.Stub::entityType).thenComparing(EntityImportPlan.Stub::entityId))
            .forEach(stub -> canonical.append("\nstub|").append(stub.entityType()).append('|').append(stub.entityId()).append('|').append(stub.kind()));
        blocking.forEach(error -> canonical.append("\nblocked|").append(error));

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated on every JVM.
            throw new IllegalStateException(e);
        }
    }

    private static String positions(List<Draft> group) {
        // Positions are 1-based: the row at index 0 shows as 1.
        return group.stream().map(d -> String.valueOf(d.source.index() + 1)).collect(Collectors.joining(", "));
    }

    /**
     * A kind together with where it came from.
     */
    private record ResolvedKind(AuthzEntityKind kind, EntityImportPlan.KindSource source) {}

    /**
     * Keeps the kind source, which the command does not hold.
     */
    private record PlannedStub(CreateOrReplaceAuthzEntityCommand command, EntityImportPlan.KindSource kindSource) {}

    /** Mutable per-entity working state. */
    private static final class Draft {

        private final ImportedEntity source;
        private final EntityImportOverride override;
        // The canonical form of the type the file declares: null when none was.
        private final String fileType;
        private final String entityId;
        private final Map<String, Object> attributes;
        /**
         * Null means undecided. plan calls decide only for those drafts.
         */
        private EntityImportPlan.RowStatus status;
        private String message;
        private AuthzEntityKind kind;
        private EntityImportPlan.KindSource kindSource;
        /**
         * Set once the command is built and kept for CONFLICT rows. Null for rows that never got
         * that far or failed validation.
         */
        private CreateOrReplaceAuthzEntityCommand command;
        /**
         * Empty by default, so rows without a command report no relations.
         */
        private List<EntityImportPlan.Relation> relations = List.of();

        private Draft(ImportedEntity source, EntityImportOverride override) {
            this.source = source;
            this.override = override;
            // Only a declared type is canonicalised. An undeclared type stays null.
            this.fileType = source.type() == null ? null : AuthzEngineUid.canonicalType(source.type());
            // A non-blank override id is trimmed and used, so " bob " becomes "bob". Otherwise the
            // file's id is kept as is.
            this.entityId = override != null && override.entityId() != null && !override.entityId().isBlank()
                ? override.entityId().trim()
                : source.id();
            // Reference strings in the attributes become entity references.
            Map<String, Object> converted = AuthzEntityRefAttributes.stringRefsToEntityRefs(source.attributes());
            // _source is never imported as an attribute.
            converted.remove("_source");
            this.attributes = converted;
            // A parse error makes the row INVALID here, so duplicate grouping and decide both pass
            // it over.
            if (source.error() != null) {
                this.status = EntityImportPlan.RowStatus.INVALID;
                this.message = source.error();
            }
        }

        private String effectiveType() {
            // After decide this is the command's type, either the declared type or the stored one.
            // Without a command it falls back to the declared type, which may be null.
            return command != null ? command.entityType() : fileType;
        }

        private boolean written() {
            return WRITTEN.contains(status);
        }

        private boolean renamed() {
            // True only when an override changed the id.
            return entityId != null && !entityId.equals(source.id());
        }
    }
}
