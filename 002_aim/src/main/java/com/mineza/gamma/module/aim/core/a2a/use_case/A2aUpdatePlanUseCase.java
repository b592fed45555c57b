/*
 * Updates one plan of an A2A proxy and returns the edited plan. It first loads the current plan
 * through the lookup service, using the caller's admin flag and user id. It then builds a PlanEdit
 * from the command, the rendered security configuration and the JWT key set. That edit goes to the
 * plan lifecycle service together with a callback holding the update checks. The returned plan
 * comes from applying the command to the plan loaded at the start, not from reading the plan again
 * after the update.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aOAuth2ResourceValidator;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aPlanNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aJwtConfiguration;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.UpdateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEdit;
import com.mineza.gamma.module.aim.core.deployable.model.SecurityConfigurationKeys;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class A2aUpdatePlanUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;
    private final ApimA2aWriterPort apimWriter;
    private final PlanExcludedGroupsDomainService excludedGroups;

    public Output execute(Input input) {
        var plan = requirePlan(input);
        var security = input.command().security();
        // The lambda holds three checks: the security type must stay the same, the OAuth2 resource
        // for the new security must be declared on the proxy, and the excluded groups being added
        // must exist. PlanLifecycleDomainService receives it as a callback, so that service
        // decides when the checks run.
        planLifecycle.update(input.a2aProxyId(), input.planId(), plan.status(),
                PlanEdit.of(input.command(), securityConfiguration(security, plan), securityKeys(security)),
                input.executionContext(), input.userId(), () -> {
                    PlanLifecycleDomainService.requireSameSecurityType(plan.security().type(),
                            input.command().security().type());
                    A2aOAuth2ResourceValidator.ensureOAuth2ResourceDeclared(lookupService,
                            input.executionContext(), input.isAdmin(), input.userId(),
                            input.a2aProxyId(), input.command().security());
                    // Both the requested groups and the plan's current groups are passed, so the
                    // check can tell which groups are newly added.
                    excludedGroups.ensureAddedExist(input.executionContext(), input.command().excludedGroups(),
                            plan.details().excludedGroups());
                });
        return new Output(plan.withEdit(input.command(), security));
    }

    /**
     * Returns null when the requested security equals the plan's current security, so an unchanged
     * security produces no new configuration string. Otherwise the writer port renders the new
     * security into a configuration string.
     */
    private @Nullable String securityConfiguration(A2aProxyPlanSecurity security, A2aProxyPlan plan) {
        return security.equals(plan.security()) ? null : apimWriter.planSecurityConfiguration(security);
    }

    /**
     * Only JWT security gets a key set, built from A2aJwtConfiguration by
     * SecurityConfigurationKeys.of. Every other security kind passes null into PlanEdit.of.
     */
    private static @Nullable Set<String> securityKeys(A2aProxyPlanSecurity security) {
        return security instanceof A2aProxyPlanSecurity.Jwt
                ? SecurityConfigurationKeys.of(A2aJwtConfiguration.class)
                : null;
    }

    /**
     * A plan the lookup does not return for this caller raises A2aPlanNotFoundException, which
     * carries both the proxy id and the plan id.
     */
    private A2aProxyPlan requirePlan(Input input) {
        return lookupService.findPlanById(input.executionContext(), input.isAdmin(), input.userId(),
                        input.a2aProxyId(), input.planId())
                .orElseThrow(() -> new A2aPlanNotFoundException(input.a2aProxyId(), input.planId()));
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId,
                        String planId, UpdateA2aProxyPlanCommand command) {}

    public record Output(A2aProxyPlan plan) {}
}
