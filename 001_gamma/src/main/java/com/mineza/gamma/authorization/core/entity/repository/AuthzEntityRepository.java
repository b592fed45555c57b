/*
 * Storage port for entities, scoped by environment in every call. Entities carry two keys: id is
 * the row id, a random UUID assigned when the entity is first built, and entityId is the
 * caller-facing key used by upserts, deletes and lookups. Callers in this package index the
 * results of bulk reads by entityId, not by position.
 */
package com.mineza.gamma.authorization.core.entity.repository;

import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.paging.Pageable;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.service.AuthzEntityFilter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public interface AuthzEntityRepository {
    /**
     * Returns the stored form, which the upsert service publishes and audits instead of its input.
     */
    AuthzEntity save(AuthzEntity entity);

    List<AuthzEntity> saveAll(Collection<AuthzEntity> entities);

    Optional<AuthzEntity> findById(String environmentId, String id);

    Optional<AuthzEntity> findByEntityId(String environmentId, String entityId);

    List<AuthzEntity> findAllActive(String environmentId);

    List<AuthzEntity> findAll(String environmentId);

    List<AuthzEntity> findByKind(String environmentId, AuthzEntityKind kind);

    List<AuthzEntity> findByEntityIdPrefix(String environmentId, String prefix);

    List<AuthzEntity> findByAnyEntityIdPrefix(String environmentId, Collection<String> prefixes);

    List<AuthzEntity> findByTarget(String environmentId, String target);

    List<AuthzEntity> findByParent(String environmentId, String parentEntityId);

    List<AuthzEntity> findByEntityIds(String environmentId, Collection<String> entityIds);

    PagedResult<AuthzEntity> findPage(String environmentId, AuthzEntityFilter filter, Pageable pageable);

    /**
     * Window read behind FindAuthzEntitiesUseCase: up to limit filtered entities, ordered by
     * entity id, after afterEntityId, which may be null.
     */
    List<AuthzEntity> findAfterEntityId(String environmentId, AuthzEntityFilter filter, @Nullable String afterEntityId, int limit);

    long deleteByEntityIds(String environmentId, Collection<String> entityIds);

    boolean deleteById(String environmentId, String id);

    boolean deleteByEntityId(String environmentId, String entityId);
}
