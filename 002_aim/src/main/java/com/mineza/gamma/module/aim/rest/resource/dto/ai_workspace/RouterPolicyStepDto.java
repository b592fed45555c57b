package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterPolicyStep;

import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

/**
 * One step of the workspace router: the policy to run, its optional name, configuration and condition, and whether
 * it is enabled.
 */
public record RouterPolicyStepDto(
  @NotBlank String policy,
  @Nullable String name,
  @Nullable String configuration,
  boolean enabled,
  @Nullable String condition) {

  /**
   * from and toCore copy the same five fields, so converting a step one way and back keeps every
   * field.
   */
  public static RouterPolicyStepDto from(RouterPolicyStep step) {
    return new RouterPolicyStepDto(step.policy(), step.name(), step.configuration(), step.enabled(), step.condition());
  }

  /**
   * Does not re-check that policy is non-blank. That rule applies only when the DTO is validated.
   */
  public RouterPolicyStep toCore() {
    return new RouterPolicyStep(policy, name, configuration, enabled, condition);
  }
}
