/*
 * Updates an existing API in place from envelope JSON passed directly, leaving all parsing and
 * writing to the import-update domain service and wrapping its resulting detail in Output.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyImportUpdateDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/** Re-imports an LLM Proxy envelope onto an existing API. */
@UseCase
@AllArgsConstructor
public class UpdateLlmProxyFromImportUseCase {

    private final LlmProxyImportUpdateDomainService importUpdateDomainService;

    public Output execute(Input input) {
        var detail = importUpdateDomainService.updateFromImport(
            input.apiId(),
            input.envelopeJson(),
            input.executionContext(),
            input.user()
        );
        return new Output(detail);
    }

    /**
     * apiId names the API to update; envelopeJson is the raw envelope text, the same input the URL
     * variant produces after its fetch.
     */
    public record Input(ExecutionContext executionContext, User user, String apiId, String envelopeJson) {}

    public record Output(LlmProxyDetail detail) {}
}
