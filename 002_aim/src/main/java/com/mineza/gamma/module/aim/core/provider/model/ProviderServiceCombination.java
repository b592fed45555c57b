package com.mineza.gamma.module.aim.core.provider.model;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import java.util.Set;

/** One protocol a service offers and the strategies valid through it. */
public record ProviderServiceCombination(
    String connectionType, Set<AuthProfileStrategy> acceptedStrategies) {

  /**
   * The set is copied. A null set or strategy is rejected.
   */
  public ProviderServiceCombination {
    acceptedStrategies = Set.copyOf(acceptedStrategies);
  }
}
