package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEngineUid;
import com.mineza.gamma.authorization.service.AuthzEntityRefAttributes;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Update command for an entity.
 *
 * @param attributes attribute values; reference types inside them are canonicalized
 * @param parents    nullable; parent types are canonicalized
 * @param targets    nullable target assignments
 * @param active     nullable active flag
 */
public record UpdateAuthzEntityCommand(
    Map<String, Object> attributes,
    List<EntityRef> parents,
    Set<String> targets,
    Boolean active
) {
    /**
     * Unlike the create command, this one canonicalizes references but runs no validation and no
     * EngineRef check. Null attributes are passed to canonicalizeRefTypes as they are.
     */
    public UpdateAuthzEntityCommand {
        // canonicalize reference types in attributes and parent types
        attributes = AuthzEntityRefAttributes.canonicalizeRefTypes(attributes);
        // Null parents stay null rather than becoming empty. A non-null list comes out
        // unmodifiable, with canonical types.
        parents =
            parents == null
                ? null
                : parents
                    .stream()
                    .map(p -> new EntityRef(AuthzEngineUid.canonicalType(p.entityType()), p.entityId()))
                    .toList();
    }

    /** Convenience constructor — {@code active} = null. */
    public UpdateAuthzEntityCommand(Map<String, Object> attributes, List<EntityRef> parents, Set<String> targets) {
        this(attributes, parents, targets, null);
    }

    /** Convenience constructor — {@code targets} and {@code active} = null. */
    public UpdateAuthzEntityCommand(Map<String, Object> attributes, List<EntityRef> parents) {
        this(attributes, parents, null, null);
    }
}
