/*
 * Replaces an LLM proxy's entrypoint configuration and reports the gateway URLs it is exposed on.
 * execute confirms the proxy is found for the user, ensures it's adopted and writes the new
 * configuration through the write service. Only then does it ask the exposed-URLs port for the
 * URLs, so the returned URLs are read after the write.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyEntrypointsWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExposedUrlsPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

/** Updates an LLM proxy's entrypoint configuration and returns it with the exposed gateway URLs. */
@UseCase
@AllArgsConstructor
public class UpdateLlmProxyEntrypointsUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyAdoptionDomainService adoptionService;
    private final LlmProxyEntrypointsWriteDomainService writeService;
    private final LlmProxyExposedUrlsPort exposedUrlsPort;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        // This is an existence check only: the found proxy is discarded, but a missing one stops
        // the update with LlmProxyNotFoundException.
        lookupService
            .findById(ctx, input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));

        // Adoption runs before the write; its returned proxy isn't used here.
        adoptionService.ensureAdopted(input.llmProxyId(), ctx, input.user().id());

        var updated = writeService.update(input.llmProxyId(), input.entrypointConfig(), ctx, input.user().id());

        return new Output(updated, exposedUrlsPort.get(input.llmProxyId(), ctx));
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String llmProxyId,
        LlmEntrypointConfig entrypointConfig
    ) {}

    public record Output(LlmEntrypointConfig entrypointConfig, List<String> exposedUrls) {}
}
