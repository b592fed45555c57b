package com.mineza.gamma.module.aim.core.provider.model;

import java.util.Collection;
import java.util.List;

/** A consumer of a provider, and which of the provider's models it uses. */
public record ProviderConsumer(String id, String name, List<String> modelNames) {

  /**
   * A null list or null name is rejected. The list is copied.
   */
  public ProviderConsumer {
    modelNames = List.copyOf(modelNames);
  }

  /** Model names are matched case-insensitively. */
  public boolean uses(String modelName) {
    // "GPT-4o" matches "gpt-4o". An empty names collection makes usesAny false.
    return modelNames.stream().anyMatch(used -> used.equalsIgnoreCase(modelName));
  }

  public boolean usesAny(Collection<String> names) {
    return names.stream().anyMatch(this::uses);
  }
}
