/*
 * Creates an LLM proxy from a command in three ordered steps: static validation of the command,
 * the managed-provider access check on the providers it names for the caller's environment, and
 * then the write through the write service. Only after all three is the created detail wrapped in
 * Output; Input carries the context, the acting user and the command.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyCreateValidationDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderAccessDomainService;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class CreateLlmProxyUseCase {

    private final LlmProxyWriteDomainService writeDomainService;
    private final ManagedLlmProviderAccessDomainService managedProviderAccess;

    public Output execute(Input input) {
        // Validation runs first and is static, so if it throws, neither the access check nor the
        // write runs.
        LlmProxyCreateValidationDomainService.validate(input.command());
        managedProviderAccess.requireVisible(
            input.command().providers(),
            List.of(),
            input.executionContext().getEnvironmentId(),
            input.user()
        );
        // Only the user id, not the whole User, reaches the write service.
        LlmProxyDetail detail = writeDomainService.create(input.command(), input.executionContext(), input.user().id());
        return new Output(detail);
    }

    public record Input(ExecutionContext executionContext, User user, CreateLlmProxyCommand command) {}

    public record Output(LlmProxyDetail detail) {}
}
