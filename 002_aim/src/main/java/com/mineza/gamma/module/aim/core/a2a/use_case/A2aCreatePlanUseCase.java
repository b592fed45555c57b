/*
 * Creates a plan on an A2A proxy for a caller. It runs a chain of checks in order: proxy
 * visibility, plan security rules, the declared OAuth2 resource and the existence of excluded
 * groups. It then writes the plan and returns the plan as read back from storage.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aOAuth2ResourceValidator;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aPlanSecurityValidator;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aPlanNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class A2aCreatePlanUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final A2aProxyPlanWriteDomainService planWriteDomainService;
    private final PlanExcludedGroupsDomainService excludedGroups;

    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String a2aProxyId,
        CreateA2aProxyPlanCommand command
    ) {}

    public record Output(A2aProxyPlan plan) {}

    public Output execute(Input input) {
        // Runs first, so a proxy the caller cannot see fails as not found before any validation
        // reveals details about it.
        ensureAccessible(input);
        A2aPlanSecurityValidator.validatePlan(input.command());
        // Checks that the plan's security refers to an OAuth2 resource the proxy declares, reading
        // the proxy through the same caller-scoped lookup.
        A2aOAuth2ResourceValidator.ensureOAuth2ResourceDeclared(
            lookupService,
            input.executionContext(),
            input.isAdmin(),
            input.userId(),
            input.a2aProxyId(),
            input.command().security()
        );
        // This is the last check before the write, so a missing group stops creation with no plan
        // left behind.
        excludedGroups.ensureExist(input.executionContext(), input.command().excludedGroups());

        var planId = planWriteDomainService.createPlan(input.a2aProxyId(), input.command(), input.executionContext(), input.userId());
        // The output comes from a fresh read rather than the command, so it reflects stored
        // values; an empty read fails with the newly created plan ID.
        return new Output(reloadPlan(input, planId));
    }

    private void ensureAccessible(Input input) {
        if (!lookupService.isVisible(input.executionContext(), input.isAdmin(), input.userId(), input.a2aProxyId())) {
            throw new A2aProxyNotFoundException(input.a2aProxyId());
        }
    }

    private A2aProxyPlan reloadPlan(Input input, String planId) {
        return lookupService
            .findPlanById(input.executionContext(), input.isAdmin(), input.userId(), input.a2aProxyId(), planId)
            .orElseThrow(() -> new A2aPlanNotFoundException(input.a2aProxyId(), planId));
    }
}
