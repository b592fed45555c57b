package com.mineza.gamma.authorization.domain;

import com.mineza.gamma.authorization.api.AuthzValidators;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;

/**
 * An authorization entity, either a principal or a resource, scoped to an environment. {@link #source()} records where
 * the entity came from.
 *
 * <p>
 * {@link #targets()} is never null: a missing set becomes an empty one.
 *
 * <p>
 * {@link #active()} switches a record off without deleting it.
 */
@Builder(toBuilder = true)
public record AuthzEntity(
    @NotBlank String id,
    // no whitespace, control characters, double quotes, backslashes, or / % ; ? #; not . or ..
    @NotBlank @Size(max = AuthzEntityIdFormat.MAX_ENTITY_ID_LENGTH) @Pattern(regexp = AuthzEntityIdFormat.STORED_ENTITY_ID_REGEX) String entityId,
    @NotNull AuthzEntityKind kind,
    @NotBlank @Size(max = AuthzEntityIdFormat.MAX_ENTITY_TYPE_LENGTH) String entityType,
    @NotNull Map<String, Object> attributes,
    @NotNull List<EntityRef> parents,
    @NotBlank String source,
    @NotBlank String environmentId,
    @NotNull Instant createdAt,
    @NotNull Instant updatedAt,
    Set<String> targets,
    boolean active
) {
  /** The {@link #entityType()} of an Action entity. */
  public static final String ACTION_ENTITY_TYPE = "Action";

  /** The default a record's {@link #active()} takes. */
  public static final boolean DEFAULT_ACTIVE = true;

  public AuthzEntity {
    // Validation runs before the copies, because Map.copyOf, List.copyOf and Set.copyOf throw on a
    // null argument or a null element.
    AuthzValidators.validateCtor(AuthzEntity.class, id, entityId, kind, entityType, attributes, parents, source, environmentId, createdAt, updatedAt, targets, active);
    // The copies keep the record immutable whatever the caller passed. A null attribute key or
    // value makes this throw.
    attributes = Map.copyOf(attributes);
    parents = List.copyOf(parents);
    // A null set becomes empty. Duplicate targets collapse.
    targets = targets == null ? Set.of() : Set.copyOf(targets);
  }

  /**
   * Whether {@code entityType} is {@link #ACTION_ENTITY_TYPE} itself or {@link #ACTION_ENTITY_TYPE} qualified by a
   * namespace.
   */
  public static boolean isActionType(String entityType) {
    // "Action" and "Billing::Action" match; "MyAction" does not, and null gives false.
    return entityType != null && (entityType.equals(ACTION_ENTITY_TYPE) || entityType.endsWith("::" + ACTION_ENTITY_TYPE));
  }

  /** Whether this record is an {@link AuthzEntity#ACTION_ENTITY_TYPE} entity. */
  public boolean isAction() {
    return isActionType(entityType);
  }

  /**
   * Whether {@code other} has the same kind, active flag, type, source, attributes and parents. Ids, environment,
   * timestamps and {@link #targets()} are not compared, parent order is ignored, and the retired kind attribute is
   * left out of the attribute comparison.
   */
  public boolean matchesSyncedState(AuthzEntity other) {
    // Throws on a null other. Parents are compared as sets, so [A, B] matches [B, A] and [A, A]
    // matches [A].
    return kind == other.kind
        && active == other.active
        && entityType.equals(other.entityType)
        && source.equals(other.source)
        && withoutRetired(attributes).equals(withoutRetired(other.attributes))
        && Set.copyOf(parents).equals(Set.copyOf(other.parents));
  }

  /** A retired attribute that is ignored when comparing synced state. */
  private static final String RETIRED_KIND_ATTRIBUTE = "_kind";

  /**
   * Returns the same map when the key is absent, so most comparisons make no copy. The copy is
   * mutable but only used for equals.
   */
  private static Map<String, Object> withoutRetired(Map<String, Object> attributes) {
    if (!attributes.containsKey(RETIRED_KIND_ATTRIBUTE)) {
      return attributes;
    }
    Map<String, Object> kept = new HashMap<>(attributes);
    kept.remove(RETIRED_KIND_ATTRIBUTE);
    return kept;
  }

  /**
   * Lombok completes this class. A field declared here keeps its initializer, so build() without
   * active() gives DEFAULT_ACTIVE instead of false.
   */
  public static class AuthzEntityBuilder {
    // a built record is active unless set otherwise
    private boolean active = DEFAULT_ACTIVE;
  }
}
