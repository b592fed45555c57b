package com.mineza.gamma.module.aim.core.provider.model;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Resolves which providers a caller may link to: those visible to the viewer, plus the ids in a
 * lazily supplied set, which is only consulted when visibility alone does not allow it.
 */
public record ProviderLinkScope(ProviderViewer viewer, Supplier<Set<UUID>> held) {

  /** Allowed when the provider is visible to the viewer or its id is held. */
  public boolean allows(Provider provider) {
    // The supplier runs only when the provider is not visible. It runs again on every such call
    // and is not cached.
    return provider.isVisibleTo(viewer) || held.get().contains(provider.id());
  }
}
