/*
 * Validates a router definition by checking the request steps and then the response steps against
 * the installed policy catalog. It throws on the first step that breaks a rule. A null router
 * passes.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.domain_service;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.BudgetOwnedPolicyException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.RouterPolicyNotInstalledException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.RouterPolicyPhaseException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterDefinition;
import com.mineza.gamma.module.aim.core.ai_workspace.model.RouterPolicyStep;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.PolicyCatalogPort;

import io.gravitee.apim.core.DomainService;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@DomainService
@RequiredArgsConstructor
public class RouterValidationDomainService {

  /**
   * Steps naming these policies are rejected in both phases, even when the step is disabled.
   */
  static final Set<String> BUDGET_OWNED_POLICIES = Set.of("cost-ratelimit", "rate-limit");
  private static final String REQUEST = "REQUEST";
  private static final String RESPONSE = "RESPONSE";

  private final PolicyCatalogPort policyCatalog;

  public void validate(@Nullable RouterDefinition router) {
    if (router == null) {
      return;
    }
    validatePhase(router.request(), REQUEST);
    validatePhase(router.response(), RESPONSE);
  }

  private void validatePhase(List<RouterPolicyStep> steps, String phase) {
    for (var step : steps) {
      var policy = step.policy();
      // This check runs before the catalog lookup, so these policies are refused whether or not
      // they are installed.
      if (BUDGET_OWNED_POLICIES.contains(policy)) {
        throw new BudgetOwnedPolicyException(policy);
      }
      var installed = policyCatalog.llmPhasesOf(policy);
      // An uninstalled policy only fails when its step is enabled; a disabled step naming it is
      // skipped.
      if (installed.isEmpty()) {
        if (step.enabled()) {
          throw new RouterPolicyNotInstalledException(policy);
        }
        continue;
      }
      var supported = installed.get();
      // Fail-open: a policy with no declared phases is not phase-checked.
      if (!supported.isEmpty() && !supported.contains(phase)) {
        throw new RouterPolicyPhaseException(policy, phase);
      }
    }
  }
}
