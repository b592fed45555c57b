package com.mineza.gamma.module.aim.core.provider.model;

import java.util.List;

/** The outcome of enumerating the models a connection can serve. */
public sealed interface DiscoveryResult {
  /** A model catalog this connection can enumerate. */
  record Listed(List<ProviderModel> models) implements DiscoveryResult {
    /**
     * List.copyOf rejects a null list or a null element. Later changes to the caller's list do not
     * show through.
     */
    public Listed {
      models = List.copyOf(models);
    }
  }

  /** A connection that validates itself instead of listing models. */
  record Verified() implements DiscoveryResult {}
}
