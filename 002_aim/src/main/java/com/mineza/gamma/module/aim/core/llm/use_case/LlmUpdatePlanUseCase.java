/*
 * Updates one plan of an LLM proxy. The plan is loaded first, and a PlanEdit is built from the
 * command, a security configuration string and the JWT configuration keys. The edit goes with the
 * plan's current status to the lifecycle service, together with a callback that holds the security
 * type and excluded group checks. The response is the loaded plan with the command and security
 * applied in memory, not a fresh read.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanLifecycleDomainService;
import com.mineza.gamma.module.aim.core.deployable.model.PlanEdit;
import com.mineza.gamma.module.aim.core.deployable.model.SecurityConfigurationKeys;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmPlanNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.JwtConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.UpdatePlanCommand;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/** Use case that updates a plan of an LLM proxy. */
@UseCase
@AllArgsConstructor
public class LlmUpdatePlanUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final PlanLifecycleDomainService planLifecycle;
    private final LlmProxyApimWriterPort apimWriter;
    private final PlanExcludedGroupsDomainService excludedGroups;

    public Output execute(Input input) {
        LlmProxyPlan plan = requirePlan(input);
        LlmProxyPlanSecurity security = input.command().security();
        // Both helpers compare against or derive from the loaded plan, which is why requirePlan
        // must run first.
        PlanEdit edit = PlanEdit.of(
            input.command(),
            securityConfiguration(security, plan),
            securityKeys(security)
        );
        planLifecycle.update(
            input.llmProxyId(),
            input.planId(),
            plan.status(),
            edit,
            input.executionContext(),
            input.user().id(),
            () -> {
                PlanLifecycleDomainService.requireSameSecurityType(plan.security().type(), input.command().security().type());
                excludedGroups.ensureAddedExist(
                    input.executionContext(),
                    input.command().excludedGroups(),
                    plan.details().excludedGroups()
                );
            }
        );
        // This is built from the command and security the caller sent, not from anything update
        // returns.
        return new Output(plan.withEdit(input.command(), security));
    }

    /**
     * Configuration of a changed LlmProxyPlanSecurity; null when the security is unchanged or has no configuration.
     */
    private @Nullable String securityConfiguration(LlmProxyPlanSecurity security, LlmProxyPlan plan) {
        // When the requested security equals the current one, null is returned, so no new
        // configuration is produced. For example, resending the same ApiKey value yields null.
        if (security.equals(plan.security())) {
            return null;
        }
        // KeyLess and Mtls yield null. Every other variant gets its configuration string from the
        // writer port.
        return switch (security) {
            case LlmProxyPlanSecurity.KeyLess ignored -> null;
            case LlmProxyPlanSecurity.Mtls ignored -> null;
            default -> apimWriter.planSecurityConfiguration(security);
        };
    }

    /**
     * Configuration keys for the given LlmProxyPlanSecurity, only for JWT.
     */
    private static @Nullable Set<String> securityKeys(LlmProxyPlanSecurity security) {
        // Only a Jwt security yields the key set derived from JwtConfiguration; every other
        // variant yields null.
        return security instanceof LlmProxyPlanSecurity.Jwt ? SecurityConfigurationKeys.of(JwtConfiguration.class) : null;
    }

    /**
     * This throws LlmPlanNotFoundException with the plan id and proxy id before any edit is built
     * when the plan is not found.
     */
    private LlmProxyPlan requirePlan(Input input) {
        return lookupService
            .findPlanById(input.executionContext(), input.user(), input.llmProxyId(), input.planId())
            .orElseThrow(() -> new LlmPlanNotFoundException(input.planId(), input.llmProxyId()));
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId, String planId, UpdatePlanCommand command) {}

    public record Output(LlmProxyPlan plan) {}
}
