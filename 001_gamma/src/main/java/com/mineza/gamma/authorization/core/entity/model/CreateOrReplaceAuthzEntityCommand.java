package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.domain.AuthzEntityIdFormat;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEngineUid;
import com.mineza.gamma.authorization.service.AuthzEntityRefAttributes;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Full-body create-or-replace command for an entity addressed by
 * {@code (entityType, entityId)}.
 *
 * @param attributes attribute values; reference types inside them are canonicalized
 * @param parents    parents of the entity
 * @param source     non-blank owner token
 * @param targets    target assignments; {@code null} becomes empty
 * @param active     optional active flag; may be {@code null}
 */
public record CreateOrReplaceAuthzEntityCommand(
    @NotBlank String environmentId,
    @NotBlank
    @Size(max = AuthzEntityIdFormat.MAX_ENTITY_ID_LENGTH)
    @Pattern(regexp = "^(?!\\.{1,2}$)[^\"\\\\\\s\\p{Z}\\p{Cc}\\p{Cf}/%;?#]+$", message = "an entity id must not contain whitespace, control or format characters, double quotes, backslashes or / % ; ? #, and must not be . or ..") String entityId,
    @NotNull AuthzEntityKind kind,
    @NotBlank
    @Size(max = AuthzEntityIdFormat.MAX_ENTITY_TYPE_LENGTH)
    @Pattern(regexp = "^[_a-zA-Z][_a-zA-Z0-9]*(?:::[_a-zA-Z][_a-zA-Z0-9]*)*$", message = "an entity type must start each part with a letter or _, then use letters, digits or _, with :: between namespace parts") String entityType,
    Map<String, Object> attributes,
    List<EntityRef> parents,
    @NotBlank @Size(max = AuthzEntityIdFormat.MAX_SOURCE_LENGTH) String source,
    Set<@Size(max = 320) String> targets,
    Boolean active
) {
    public CreateOrReplaceAuthzEntityCommand {
        // A null map becomes empty before canonicalizing, so the reference pass never receives
        // null.
        attributes = attributes == null ? Map.of() : attributes;
        attributes = AuthzEntityRefAttributes.canonicalizeRefTypes(attributes);
        parents = parents == null ? List.of() : parents;
        // canonicalized before validation
        entityType = entityType == null ? null : AuthzEngineUid.canonicalType(entityType);
        // Null targets become empty, so validation checks each element's size against an actual
        // set.
        targets = targets == null ? Set.of() : targets;
        // Runs after defaulting, so null attributes, parents or targets never fail here. After it,
        // Map.copyOf throws on any null attribute key or value.
        AuthzValidators.validateCtor(
            CreateOrReplaceAuthzEntityCommand.class,
            environmentId,
            entityId,
            kind,
            entityType,
            attributes,
            parents,
            source,
            targets,
            active
        );
        // Immutable attributes and canonical parent types; every parent and
        // attribute reference must be a valid engine reference.
        attributes = java.util.Map.copyOf(attributes);
        // parents was defaulted above, so the null branch is never taken. Canonical parent types
        // are set after validateCtor and are checked by requireAll instead. toList makes the list
        // unmodifiable.
        parents =
            parents == null
                ? List.of()
                : parents
                    .stream()
                    .map(p -> new EntityRef(AuthzEngineUid.canonicalType(p.entityType()), p.entityId()))
                    .toList();
        // Throws ConstraintViolationException at the first invalid parent. An empty list passes.
        EngineRef.requireAll(parents);
        // Applies the same check to references nested in attribute values.
        EngineRef.requireAllIn(attributes);
    }

    /** Constructor with empty {@code targets} and {@code active} = null. */
    public CreateOrReplaceAuthzEntityCommand(
        String environmentId,
        String entityId,
        AuthzEntityKind kind,
        String entityType,
        Map<String, Object> attributes,
        List<EntityRef> parents,
        String source
    ) {
        // Builds the command through the canonical constructor, so defaulting, canonicalizing and
        // validation all still apply.
        this(environmentId, entityId, kind, entityType, attributes, parents, source, Set.of(), null);
    }

    /**
     * Goes through the canonical constructor, so new parents are defaulted, canonicalized and
     * checked again. The attributes pass through canonicalization a second time.
     */
    public CreateOrReplaceAuthzEntityCommand withParents(List<EntityRef> newParents) {
        return new CreateOrReplaceAuthzEntityCommand(
            environmentId,
            entityId,
            kind,
            entityType,
            attributes,
            newParents,
            source,
            targets,
            active
        );
    }
}
