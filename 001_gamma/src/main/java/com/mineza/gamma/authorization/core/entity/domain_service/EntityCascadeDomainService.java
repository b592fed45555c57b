package com.mineza.gamma.authorization.core.entity.domain_service;

import com.mineza.gamma.authorization.api.AuthzAuditEntry;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.core.entity.exception.AuthzCascadeTooLargeException;
import com.mineza.gamma.authorization.core.entity.exception.AuthzEntityNotFoundException;
import com.mineza.gamma.authorization.core.entity.model.AuthzCascadeResult;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEntityRefAttributes;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;

import io.gravitee.apim.core.DomainService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Deletes an entity and detaches what referenced it: children lose it as a parent, and attributes
 * pointing at it are removed. Each detached entity is saved and published again.
 */
@DomainService
public class EntityCascadeDomainService {

    private final AuthzEntityRepository repository;
    private final AuthzEventPublisher eventPublisher;
    private final AuthzTargetResolver targetResolver;
    private final AuthzAuditPort auditPort;
    private final int hardLimit;

    public EntityCascadeDomainService(
        AuthzEntityRepository repository,
        AuthzEventPublisher eventPublisher,
        AuthzTargetResolver targetResolver,
        AuthzAuditPort auditPort,
        int hardLimit
    ) {
        this.repository = repository;
        this.eventPublisher = eventPublisher;
        this.targetResolver = targetResolver;
        this.auditPort = auditPort;
        this.hardLimit = hardLimit;
    }

    /** @throws AuthzCascadeTooLargeException when the entity and what it detaches exceed the hard limit */
    public AuthzCascadeResult delete(AuthzCallerContext caller, String entityId) {
        AuthzEntity entity = require(caller, entityId);
        List<AuthzEntity> referrers = referrersOf(caller.environmentId(), entity);
        if (referrers.size() + 1 > hardLimit) {
            throw new AuthzCascadeTooLargeException(referrers.size() + 1, hardLimit);
        }
        return deleteWith(caller, entity, List.of(referrers));
    }

    /** As {@link #delete}, with no limit: the referrers of a principal (its members) are detached in batches. */
    public AuthzCascadeResult deletePrincipal(AuthzCallerContext caller, String entityId, int batchSize) {
        AuthzEntity entity = require(caller, entityId);
        List<AuthzEntity> referrers = referrersOf(caller.environmentId(), entity);
        List<List<AuthzEntity>> batches = new ArrayList<>();
        for (int i = 0; i < referrers.size(); i += Math.max(1, batchSize)) {
            batches.add(referrers.subList(i, Math.min(referrers.size(), i + Math.max(1, batchSize))));
        }
        return deleteWith(caller, entity, batches);
    }

    private AuthzCascadeResult deleteWith(AuthzCallerContext caller, AuthzEntity entity, List<List<AuthzEntity>> batches) {
        Instant now = Instant.now();
        String ref = new AuthzEntityRefAttributes.Ref(entity.entityType(), entity.entityId()).toEngineString();
        List<String> detached = new ArrayList<>();
        for (List<AuthzEntity> batch : batches) {
            List<AuthzEntity> updated = batch.stream().map(r -> detach(r, entity, ref, now)).toList();
            repository.saveAll(updated);
            for (AuthzEntity r : updated) {
                eventPublisher.publish(caller.environmentId(), EntityUpsertDomainService.ENTITY, r.active() ? "DEPLOY" : "UNDEPLOY", r.entityId(), r.targets(), r.active() ? r : null);
                detached.add(r.entityId());
            }
        }
        repository.deleteById(caller.environmentId(), entity.id());
        eventPublisher.publish(caller.environmentId(), EntityUpsertDomainService.ENTITY, "UNDEPLOY", entity.entityId(), entity.targets(), null);
        auditPort.record(AuthzAuditEntry.of(caller, "AUTHZ_ENTITY_DELETED", EntityUpsertDomainService.ENTITY, entity.entityId(), entity, null));
        return new AuthzCascadeResult(List.of(entity.entityId()), detached);
    }

    private AuthzEntity require(AuthzCallerContext caller, String entityId) {
        return repository.findByEntityId(caller.environmentId(), entityId)
            .orElseThrow(() -> new AuthzEntityNotFoundException(caller.environmentId(), entityId));
    }

    /** Entities having the entity as a parent or holding a reference to it in an attribute. */
    private List<AuthzEntity> referrersOf(String environmentId, AuthzEntity entity) {
        Map<String, AuthzEntity> referrers = new LinkedHashMap<>();
        repository.findByParent(environmentId, entity.entityId()).forEach(e -> referrers.put(e.entityId(), e));
        AuthzEntityRefAttributes.Ref target = new AuthzEntityRefAttributes.Ref(entity.entityType(), entity.entityId());
        for (AuthzEntity candidate : repository.findAll(environmentId)) {
            if (!candidate.entityId().equals(entity.entityId()) && AuthzEntityRefAttributes.nestedRefsOf(candidate.attributes()).contains(target)) {
                referrers.putIfAbsent(candidate.entityId(), candidate);
            }
        }
        return List.copyOf(referrers.values());
    }

    private static AuthzEntity detach(AuthzEntity referrer, AuthzEntity deleted, String ref, Instant now) {
        List<EntityRef> parents = referrer.parents().stream().filter(p -> !p.entityId().equals(deleted.entityId())).toList();
        Map<String, Object> attributes = new LinkedHashMap<>();
        referrer.attributes().forEach((key, value) -> {
            Object kept = withoutRef(value, ref);
            if (kept != null) {
                attributes.put(key, kept);
            }
        });
        return referrer.toBuilder().parents(parents).attributes(attributes).updatedAt(now).build();
    }

    private static Object withoutRef(Object value, String ref) {
        if (ref.equals(value)) {
            return null;
        }
        if (value instanceof Collection<?> items) {
            return items.stream().map(v -> withoutRef(v, ref)).filter(Objects::nonNull).toList();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> {
                Object kept = withoutRef(v, ref);
                if (kept != null) {
                    out.put(String.valueOf(k), kept);
                }
            });
            return out;
        }
        return value;
    }
}
