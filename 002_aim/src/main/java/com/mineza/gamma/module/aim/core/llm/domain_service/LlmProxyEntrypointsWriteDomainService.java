package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/**
 * Updates the entrypoint of an LLM proxy: writes the pushed configuration to the deployed
 * APIM listener, then persists it as the stored intent, restoring the listener when that
 * persist fails.
 */
@DomainService
@AllArgsConstructor
public class LlmProxyEntrypointsWriteDomainService {

    private final LlmProxyApimWriterPort apimWriter;
    private final LlmProxyRepository llmProxyRepository;

    /**
     * Order matters: APIM is written first, and the intent is persisted only after APIM accepts.
     * The returned value is the listener as read back from APIM, not the pushed config.
     */
    public LlmEntrypointConfig update(String llmProxyId, LlmEntrypointConfig config, ExecutionContext ctx, String userId) {
        // Fail with not-found before any mutation when the proxy has no stored intent.
        llmProxyRepository
            .findEntrypointConfig(llmProxyId, ctx.getEnvironmentId())
            .orElseThrow(() -> new LlmProxyNotFoundException(llmProxyId));
        // The write returns the listener's previous content, kept for a rollback.
        LlmEntrypointConfig previous = apimWriter.updateLlmProxyEntrypoints(llmProxyId, config, ctx, userId);
        // Persist the stored intent.
        try {
            // A failure in the APIM write above propagates before this point, so nothing is
            // persisted and no rollback is needed.
            llmProxyRepository.updateEntrypointConfig(llmProxyId, config, ctx.getEnvironmentId());
        } catch (RuntimeException intentFailure) {
            // Restore the deployed listener to its previous content before propagating. A failed
            // restore is recorded on the original failure rather than masking it.
            try {
                // Restores the content returned by the first write. The return value of this call
                // is ignored.
                apimWriter.updateLlmProxyEntrypoints(llmProxyId, previous, ctx, userId);
            } catch (RuntimeException rollbackFailure) {
                intentFailure.addSuppressed(rollbackFailure);
            }
            throw intentFailure;
        }
        // Read back the deployed listener.
        return apimWriter.readLlmProxyEntrypoints(llmProxyId, ctx);
    }
}
