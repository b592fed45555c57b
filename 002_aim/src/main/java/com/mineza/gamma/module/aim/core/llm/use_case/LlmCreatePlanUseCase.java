/*
 * Creates a plan on an LLM proxy after three checks, run in order: the proxy must be found, the
 * security configuration must pass creation validation for the types that are validated here, and
 * the excluded groups must exist. Only after these checks is the command passed to the write
 * domain service. The plan that service creates is returned as it is. A failed check throws before
 * the write service is called.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanExcludedGroupsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.PlanSecurityValidation;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.CreatePlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/** Use case that creates a plan on an LLM proxy. */
@UseCase
@AllArgsConstructor
public class LlmCreatePlanUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyPlanWriteDomainService writeDomainService;
    private final PlanExcludedGroupsDomainService excludedGroups;

    public Output execute(Input input) {
        // The found proxy is discarded; the lookup only serves to throw LlmProxyNotFoundException
        // for an unknown proxy id.
        lookupService
            .findById(input.executionContext(), input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));

        // This pattern switch has no default, so the compiler requires these cases to cover every
        // LlmProxyPlanSecurity variant. A new variant must be added here before this compiles.
        // KeyLess and Mtls get no validation at this point.
        switch (input.command().security()) {
            case LlmProxyPlanSecurity.KeyLess ignored -> {}
            case LlmProxyPlanSecurity.Mtls ignored -> {}
            case LlmProxyPlanSecurity.ApiKey apiKey -> PlanSecurityValidation.validateOnCreate(apiKey.configuration());
            case LlmProxyPlanSecurity.Jwt jwt -> PlanSecurityValidation.validateOnCreate(jwt.configuration());
            case LlmProxyPlanSecurity.OAuth2 oauth2 -> PlanSecurityValidation.validateOnCreate(oauth2.configuration());
        }
        // Excluded groups are checked after security validation and before the write, so a missing
        // group also stops creation.
        excludedGroups.ensureExist(input.executionContext(), input.command().excludedGroups());

        LlmProxyPlan plan = writeDomainService.createPlan(
            input.llmProxyId(),
            input.command(),
            input.executionContext(),
            input.user().id()
        );
        return new Output(plan);
    }

    public record Input(ExecutionContext executionContext, User user, String llmProxyId, CreatePlanCommand command) {}

    public record Output(LlmProxyPlan plan) {}
}
