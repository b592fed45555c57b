/*
 * Imports an LLM proxy from envelope JSON supplied directly by the caller, passing all the work to
 * the import domain service and returning the resulting detail.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyImportDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ImportLlmProxyUseCase {

    private final LlmProxyImportDomainService importDomainService;

    public Output execute(Input input) {
        // The whole User is passed, not just its id as in the create and duplicate paths.
        LlmProxyDetail detail = importDomainService.importProxy(input.envelopeJson(), input.executionContext(), input.user());
        return new Output(detail);
    }

    public record Input(ExecutionContext executionContext, User user, String envelopeJson) {}

    public record Output(LlmProxyDetail detail) {}
}
