/*
 * Writes entities and makes each write visible in one way: after the repository save, afterWrite
 * publishes a deploy or undeploy event to the entity's targets and records a created or updated
 * audit entry. The single upsert and upsertAll share build, which keeps the row id and creation
 * time of the replaced entity. They also share requireSameType, which forbids a new type under an
 * existing id. update and write take an entity the caller already loaded, and deleted publishes
 * and audits a removal done elsewhere.
 */
package com.mineza.gamma.authorization.core.entity.domain_service;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.core.entity.exception.AuthzEntityTypeConflictException;
import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;
import com.mineza.gamma.authorization.core.entity.model.BulkUpsertOutcome;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.model.SourceOwnership;
import com.mineza.gamma.authorization.core.entity.model.TypeConflicts;
import com.mineza.gamma.authorization.core.entity.model.UnchangedRows;
import com.mineza.gamma.authorization.core.entity.model.UpdateAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.DomainService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Writes entities: builds the stored entity from a command (keeping the row id and creation date of
 * the one it replaces), saves it, publishes it to its targets and records the audit.
 */
@DomainService
@AllArgsConstructor
public class EntityUpsertDomainService {

    /**
     * Resource name used in every event and audit entry written here.
     */
    public static final String ENTITY = "ENTITY";

    private final AuthzEntityRepository repository;
    private final AuthzEventPublisher eventPublisher;
    private final AuthzAuditPort auditPort;
    private final AuthzTargetResolver targetResolver;

    public Optional<AuthzEntity> find(String environmentId, String entityId) {
        return repository.findByEntityId(environmentId, entityId);
    }

    /** Creates or replaces one entity; an entity stored under the same id with another type is refused. */
    public AuthzUpsertResult upsert(AuthzCallerContext caller, CreateOrReplaceAuthzEntityCommand command) {
        // Targets are validated before the lookup and the save, so a list that fails validation
        // writes nothing.
        targetResolver.validateTargets(caller.environmentId(), command.targets());
        AuthzEntity existing = repository.findByEntityId(caller.environmentId(), command.entityId()).orElse(null);
        requireSameType(existing, command);
        AuthzEntity saved = repository.save(build(command, existing, Instant.now()));
        afterWrite(caller, existing, saved);
        // created is true only when nothing was stored under this entity id.
        return new AuthzUpsertResult(saved, existing == null);
    }

    /**
     * Writes many commands in one transaction. Commands skipped by the options are reported, not
     * written: another type under the same id ({@link TypeConflicts#SKIP}), another owner
     * ({@link SourceOwnership#RESPECT}), and rows the write would not change ({@link UnchangedRows#SKIP}).
     */
    public BulkUpsertOutcome upsertAll(
        AuthzCallerContext caller,
        List<CreateOrReplaceAuthzEntityCommand> commands,
        TypeConflicts typeConflicts,
        SourceOwnership ownership,
        UnchangedRows unchangedRows
    ) {
        String env = caller.environmentId();
        // One repository call loads the stored entities of the whole batch. Every command is
        // compared with this snapshot, not with rows built by earlier commands of the same batch.
        Map<String, AuthzEntity> stored = new HashMap<>();
        repository.findByEntityIds(env, commands.stream().map(CreateOrReplaceAuthzEntityCommand::entityId).toList())
            .forEach(e -> stored.put(e.entityId(), e));
        Instant now = Instant.now();
        // Keyed by entity id in first-seen order: a repeated id keeps its first position but holds
        // the later command's build, so only one row is saved for it.
        Map<String, AuthzEntity> toWrite = new LinkedHashMap<>();
        List<BulkUpsertOutcome.SkippedUpsert> skipped = new ArrayList<>();
        List<AuthzEntity> unchanged = new ArrayList<>();
        Set<String> reactivated = new HashSet<>();
        for (CreateOrReplaceAuthzEntityCommand command : commands) {
            AuthzEntity existing = stored.get(command.entityId());
            // Under REFUSE, requireSameType throws here, before saveAll, so the whole batch writes
            // nothing. Under SKIP, the command is reported with the stored source and type.
            if (existing != null && !existing.entityType().equals(command.entityType())) {
                if (typeConflicts == TypeConflicts.REFUSE) {
                    requireSameType(existing, command);
                }
                skipped.add(new BulkUpsertOutcome.SkippedUpsert(command.entityId(), existing.source(), existing.entityType()));
                continue;
            }
            // Under ADOPT the command takes the row over, since build copies the command's source.
            if (existing != null && ownership == SourceOwnership.RESPECT && !existing.source().equals(command.source())) {
                skipped.add(new BulkUpsertOutcome.SkippedUpsert(command.entityId(), existing.source()));
                continue;
            }
            AuthzEntity next = build(command, existing, now);
            // Under SKIP, a row whose synced state and targets already equal the build is reported
            // as unchanged. It is not saved, published or audited.
            if (existing != null && unchangedRows == UnchangedRows.SKIP && existing.matchesSyncedState(next) && existing.targets().equals(next.targets())) {
                unchanged.add(existing);
                continue;
            }
            // A null active flag keeps the stored value, so only an explicit true can reactivate;
            // for example, stored false with command true.
            if (existing != null && !existing.active() && next.active()) {
                reactivated.add(next.entityId());
            }
            toWrite.put(command.entityId(), next);
        }
        // All rows are saved before any event or audit; if saveAll throws, nothing is published.
        repository.saveAll(toWrite.values());
        List<AuthzUpsertResult> written = new ArrayList<>();
        for (AuthzEntity saved : toWrite.values()) {
            AuthzEntity existing = stored.get(saved.entityId());
            afterWrite(caller, existing, saved);
            written.add(new AuthzUpsertResult(saved, existing == null));
        }
        return new BulkUpsertOutcome(written, skipped, unchanged, reactivated);
    }

    /** Applies a partial update: a null field keeps the stored value. */
    public AuthzEntity update(AuthzCallerContext caller, AuthzEntity existing, UpdateAuthzEntityCommand command) {
        if (command.targets() != null) {
            targetResolver.validateTargets(caller.environmentId(), command.targets());
        }
        // Fields not set here, such as entity id, type, kind and source, stay as stored. For
        // example, a command with only active=false flips the flag and keeps the attributes,
        // parents and targets.
        AuthzEntity next = existing.toBuilder()
            .attributes(command.attributes() == null ? existing.attributes() : command.attributes())
            .parents(command.parents() == null ? existing.parents() : command.parents())
            .targets(command.targets() == null ? existing.targets() : command.targets())
            .active(command.active() == null ? existing.active() : command.active())
            .updatedAt(Instant.now())
            .build();
        return write(caller, existing, next);
    }

    /** Saves an already built entity replacing {@code existing}, then publishes and audits it. */
    public AuthzEntity write(AuthzCallerContext caller, @Nullable AuthzEntity existing, AuthzEntity next) {
        // existing must be the entity stored before next, or null for a creation. afterWrite uses
        // it to choose the audit event and to undeploy the targets that next no longer has.
        AuthzEntity saved = repository.save(next);
        afterWrite(caller, existing, saved);
        return saved;
    }

    /** Publishes the removal of a deleted entity from its targets and records the audit. */
    public void deleted(AuthzCallerContext caller, AuthzEntity entity) {
        eventPublisher.publish(caller.environmentId(), ENTITY, "UNDEPLOY", entity.entityId(), entity.targets(), null);
        auditPort.record(AuthzAuditEntry.of(caller, "AUTHZ_ENTITY_DELETED", ENTITY, entity.entityId(), entity, null));
    }

    /**
     * Runs after every save in this class. The first event goes to the saved targets and carries
     * the entity only with DEPLOY.
     */
    private void afterWrite(AuthzCallerContext caller, @Nullable AuthzEntity existing, AuthzEntity saved) {
        // An inactive entity is withdrawn from the gateways; an active one is published.
        eventPublisher.publish(caller.environmentId(), ENTITY, saved.active() ? "DEPLOY" : "UNDEPLOY", saved.entityId(), saved.targets(), saved.active() ? saved : null);
        // Targets that lost the entity get their own UNDEPLOY. For example, stored {a, b} and
        // saved {b, c} send DEPLOY to {b, c}, then UNDEPLOY to {a}.
        if (existing != null && !existing.targets().equals(saved.targets())) {
            Set<String> dropped = new HashSet<>(existing.targets());
            dropped.removeAll(saved.targets());
            eventPublisher.publish(caller.environmentId(), ENTITY, "UNDEPLOY", saved.entityId(), dropped, null);
        }
        String event = existing == null ? "AUTHZ_ENTITY_CREATED" : "AUTHZ_ENTITY_UPDATED";
        auditPort.record(AuthzAuditEntry.of(caller, event, ENTITY, saved.entityId(), existing, saved));
    }

    private static void requireSameType(@Nullable AuthzEntity existing, CreateOrReplaceAuthzEntityCommand command) {
        if (existing != null && !existing.entityType().equals(command.entityType())) {
            throw new AuthzEntityTypeConflictException(command.entityId(), existing.entityType(), command.entityType());
        }
    }

    /**
     * Builds a full replacement: attributes, parents and targets come only from the command and
     * are not merged with the stored entity, while the row id and createdAt are carried over. A
     * null active flag makes a new entity active and keeps the stored flag otherwise.
     */
    private static AuthzEntity build(CreateOrReplaceAuthzEntityCommand command, @Nullable AuthzEntity existing, Instant now) {
        return AuthzEntity.builder()
            .id(existing == null ? UUID.randomUUID().toString() : existing.id())
            .entityId(command.entityId())
            .kind(command.kind())
            .entityType(command.entityType())
            .attributes(command.attributes())
            .parents(command.parents())
            .source(command.source())
            .environmentId(command.environmentId())
            .createdAt(existing == null ? now : existing.createdAt())
            .updatedAt(now)
            .targets(command.targets())
            .active(command.active() == null ? (existing == null || existing.active()) : command.active())
            .build();
    }
}
