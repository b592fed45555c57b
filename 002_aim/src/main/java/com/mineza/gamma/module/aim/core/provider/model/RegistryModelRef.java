package com.mineza.gamma.module.aim.core.provider.model;

import java.util.Objects;

/** Reference to a builtin catalog model, stored on a provider's model. */
public record RegistryModelRef(String templateId, String modelId) {

  /**
   * Both fields are checked only for null. They are neither trimmed nor checked for blanks.
   */
  public RegistryModelRef {
    Objects.requireNonNull(templateId, "templateId is required");
    Objects.requireNonNull(modelId, "modelId is required");
  }
}
