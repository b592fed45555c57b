/*
 * REST view of an AuthzEntity.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record AuthzEntityResponse(
    String id,
    String entityId,
    AuthzEntityKind kind,
    String entityType,
    Map<String, Object> attributes,
    List<EntityRef> parents,
    String source,
    Set<String> targets,
    boolean active,
    Instant createdAt,
    Instant updatedAt
) {
    /**
     * Copies every field one to one, including the stored id and the entityId. This record makes
     * no copy of the attribute map, the parents list or the targets set.
     */
    public static AuthzEntityResponse from(AuthzEntity e) {
        return new AuthzEntityResponse(e.id(), e.entityId(), e.kind(), e.entityType(), e.attributes(), e.parents(), e.source(), e.targets(), e.active(), e.createdAt(), e.updatedAt());
    }
}
