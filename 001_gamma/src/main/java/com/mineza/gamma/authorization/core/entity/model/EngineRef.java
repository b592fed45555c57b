package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.domain.AuthzEntityIdFormat;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEntityRefAttributes;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pointer to an entity that is valid as a policy engine reference.
 *
 * <p>Construction is the validation: building an EngineRef from an
 * {@link EntityRef} throws when the reference is not acceptable
 * ({@link #accepts} probes it without throwing).
 */
public record EngineRef(
    @NotBlank
    @Size(max = AuthzEntityIdFormat.MAX_ENTITY_TYPE_LENGTH)
    @Pattern(regexp = "^[_a-zA-Z][_a-zA-Z0-9]*(?:::[_a-zA-Z][_a-zA-Z0-9]*)*$", message = "an entity type must start each part with a letter or _, then use letters, digits or _, with :: between namespace parts") String entityType,
    @NotBlank @Size(max = AuthzEntityIdFormat.MAX_ENTITY_ID_LENGTH) @Pattern(regexp = "^(?!\\.{1,2}$)[^\"\\\\\\s\\p{Z}\\p{Cc}\\p{Cf}/%;?#]+$", message = "an entity id must not contain whitespace, control or format characters, double quotes, backslashes or / % ; ? #, and must not be . or ..") String entityId
) {
    public EngineRef {
        // The annotations are the whole check. Both fields must match the same patterns as the
        // command's entityType and entityId.
        AuthzValidators.validateCtor(EngineRef.class, entityType, entityId);
    }

    /**
     * Whether the pair is a valid engine reference (no exception escapes).
     */
    public static boolean accepts(String entityType, String entityId) {
        // Builds and discards an instance. Only ConstraintViolationException maps to false, and
        // any other exception still propagates.
        try {
            new EngineRef(entityType, entityId);
            return true;
        } catch (ConstraintViolationException rejected) {
            return false;
        }
    }

    /**
     * Rejects an invalid reference among the given parents.
     *
     * @throws jakarta.validation.ConstraintViolationException for the first
     *         invalid element
     */
    public static void requireAll(Collection<EntityRef> parents) {
        // The instances are discarded, and only the throw matters. It stops at the first invalid
        // parent. A null collection throws NullPointerException.
        parents.forEach(parent -> new EngineRef(parent.entityType(), parent.entityId()));
    }

    /**
     * Rejects invalid references nested in the attribute map, as collected by
     * {@link AuthzEntityRefAttributes#nestedRefsOf}.
     */
    public static void requireAllIn(Map<String, Object> attributes) {
        refsIn(attributes).forEach(ref -> new EngineRef(ref.type(), ref.id()));
    }

    /**
     * Rejects only refs added relative to stored, so pre-existing ones are not
     * checked again.
     */
    public static void requireAdded(Collection<EntityRef> parents, Collection<EntityRef> stored) {
        // Uses EntityRef equality, so a parent equal to a stored one is never rechecked, even if
        // it would fail now. contains is linear when stored is a list.
        parents
            .stream()
            .filter(parent -> !stored.contains(parent))
            .forEach(parent -> new EngineRef(parent.entityType(), parent.entityId()));
    }

    /** As {@link #requireAdded} over every nested attribute ref. */
    public static void requireAddedIn(Map<String, Object> attributes, Map<String, Object> stored) {
        // Stored refs go into a HashSet for constant-time lookups. A new ref that appears twice in
        // attributes is checked twice.
        Set<AuthzEntityRefAttributes.Ref> storedRefs = new HashSet<>(refsIn(stored));
        refsIn(attributes)
            .stream()
            .filter(ref -> !storedRefs.contains(ref))
            .forEach(ref -> new EngineRef(ref.type(), ref.id()));
    }

    private static List<AuthzEntityRefAttributes.Ref> refsIn(Map<String, Object> attributes) {
        return AuthzEntityRefAttributes.nestedRefsOf(attributes);
    }
}
