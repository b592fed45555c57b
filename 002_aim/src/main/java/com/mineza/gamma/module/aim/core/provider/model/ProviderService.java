package com.mineza.gamma.module.aim.core.provider.model;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A service bound to the strategies it accepts, and the protocols in front of it. */
public record ProviderService(
    String id,
    @Nullable String connectionType,
    Set<AuthProfileStrategy> acceptedStrategies,
    List<ProviderServiceCombination> combinations) {

  /**
   * Set.copyOf collapses duplicates. A null set, list or element is rejected.
   */
  public ProviderService {
    acceptedStrategies = Set.copyOf(acceptedStrategies);
    combinations = List.copyOf(combinations);
  }

  /**
   * The single-protocol shape of a service: one combination of its connection type and accepted
   * strategies, or none when it has no connection type.
   */
  public ProviderService(
      String id, @Nullable String connectionType, Set<AuthProfileStrategy> acceptedStrategies) {
    // With a null connectionType, combination() always returns empty.
    this(id, connectionType, acceptedStrategies,
        connectionType == null
            ? List.of()
            : List.of(new ProviderServiceCombination(connectionType, acceptedStrategies)));
  }

  /**
   * Matches exactly and case-sensitively. On duplicate protocols, the first combination in list
   * order wins.
   */
  public Optional<ProviderServiceCombination> combination(String protocol) {
    return combinations.stream()
        .filter(candidate -> candidate.connectionType().equals(protocol))
        .findFirst();
  }
}
