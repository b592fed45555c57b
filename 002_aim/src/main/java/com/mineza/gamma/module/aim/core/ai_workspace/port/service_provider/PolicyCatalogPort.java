package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import java.util.Optional;
import java.util.Set;

/**
 * Driven port: resolve which LLM execution phases a policy runs in.
 */
public interface PolicyCatalogPort {
  /** The LLM phases the named policy runs in, or empty if unknown. */
  Optional<Set<String>> llmPhasesOf(String policyId);

  /** Whether the policy supports {@code phase}; an empty phase set supports every phase. False when unknown or missing the phase. */
  default boolean supportsPhase(String policyId, String requiredPhase) {
    // Given phases {a}, phase a gives true and phase b gives false. An empty set gives true, and
    // an unknown policy gives false.
    return llmPhasesOf(policyId).map(phases -> phases.isEmpty() || phases.contains(requiredPhase)).orElse(false);
  }
}
