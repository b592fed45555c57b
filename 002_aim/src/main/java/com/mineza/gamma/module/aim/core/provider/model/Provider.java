/*
 * An immutable provider record whose constructor normalises its input. A connection is required,
 * missing models become an empty list, a missing visibility becomes RESTRICTED, and timestamps are
 * cut to milliseconds. isVisibleTo grants access for EVERYONE, to admins, or to a matching owner.
 * withSlug builds a new record, so the constructor's rules run again.
 */
package com.mineza.gamma.module.aim.core.provider.model;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record Provider(
    UUID id,
    String environmentId,
    String name,
    String slug,
    ProviderVisibility visibility,
    ProviderConnection connection,
    @Nullable UUID authProfileId,
    List<ProviderModel> models,
    @Nullable String owner,
    Instant createdAt,
    Instant updatedAt) {

  public Provider {
    Objects.requireNonNull(connection, "connection is required");
    // List.copyOf rejects null elements, so a models list that contains a null fails here.
    models = models == null ? List.of() : List.copyOf(models);
    visibility = visibility == null ? ProviderVisibility.RESTRICTED : visibility;
    createdAt = toMillis(createdAt);
    updatedAt = toMillis(updatedAt);
  }

  /** A RESTRICTED provider is visible only to its owner or an admin; EVERYONE reaches all. */
  public boolean isVisibleTo(ProviderViewer viewer) {
    // A null owner never matches, so a RESTRICTED provider with no owner is visible only to
    // admins.
    return visibility == ProviderVisibility.EVERYONE
        || viewer.admin()
        || owner != null && owner.equals(viewer.userId());
  }

  /** Whether an auth profile is attached to this provider. */
  @SuppressWarnings("SimplifyBooleanReturn")
  public boolean hasCredential() {
    if (authProfileId == null) {
      return false;
    }
    return true;
  }

  public Provider withSlug(String otherSlug) {
    return new Provider(
        id, environmentId, name, otherSlug, visibility, connection, authProfileId, models, owner,
        createdAt, updatedAt);
  }

  // Instants are kept at millisecond precision.
  private static @Nullable Instant toMillis(@Nullable Instant instant) {
    return instant == null ? null : instant.truncatedTo(ChronoUnit.MILLIS);
  }
}
