/*
 * Checks a full replacement list of providers, then stores it on the proxy as a draft. Every
 * provider is validated statically first. The list is then checked for visibility against the
 * environment and the user, together with a supplier of the proxy's current providers. Only after
 * both checks return is the proxy adopted and the list written, so a request rejected by either
 * check leads to no adoption and no write.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProviderValidationDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyProvidersWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderAccessDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.UpdateLlmProxyProvidersCommand;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Use case that replaces the full ordered list of LLM providers of an LLM proxy, after validating the providers and
 * checking that the managed ones are visible to the user. The list is written as a draft.
 */
@UseCase
@AllArgsConstructor
public class UpdateLlmProxyProvidersUseCase {

    private final LlmProxyAdoptionDomainService adoptionService;
    private final LlmProxyProvidersWriteDomainService providersWriteDomainService;
    private final ManagedLlmProviderAccessDomainService managedProviderAccess;

    public Output execute(Input input) {
        LlmProviderValidationDomainService.validateAll(input.command().providers());
        managedProviderAccess.requireVisible(
            input.command().providers(),
            () -> adoptionService.currentIntent(input.apiId(), input.executionContext()).providers(),
            input.executionContext().getEnvironmentId(),
            input.user()
        );
        // Adoption returns the proxy that the write is applied to.
        var proxy = adoptionService.ensureAdopted(input.apiId(), input.executionContext(), input.user().id());
        var detail = providersWriteDomainService.write(
            proxy,
            List.copyOf(input.command().providers()),
            LlmProxyProvidersWriteDomainService.Rollout.DRAFT,
            input.executionContext(),
            input.user().id()
        );
        return new Output(detail);
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String apiId,
        UpdateLlmProxyProvidersCommand command
    ) {}

    public record Output(LlmProxyDetail detail) {}
}
