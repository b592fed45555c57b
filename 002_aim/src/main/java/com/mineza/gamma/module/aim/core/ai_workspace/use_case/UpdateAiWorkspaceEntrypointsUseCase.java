/*
 * Replaces the entrypoint configuration of the LLM proxy that belongs to an AI workspace, audits
 * the change, and returns the new configuration with the proxy's exposed URLs. execute first
 * checks that the workspace exists. It then finds the workspace's LLM_PROXY asset id, reads the
 * current entrypoint config and calls the adoption service. After that it writes through the write
 * service and audits the previous value against the updated one. The order matters: the previous
 * value must be read before the write, and the exposed URLs are only fetched after the write has
 * returned.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceEntrypointsNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceAuditPort;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyEntrypointsReadDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyEntrypointsWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyExposedUrlsPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class UpdateAiWorkspaceEntrypointsUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final LlmProxyEntrypointsReadDomainService readService;
    private final LlmProxyAdoptionDomainService adoptionService;
    private final LlmProxyEntrypointsWriteDomainService writeService;
    private final LlmProxyExposedUrlsPort exposedUrls;
    private final AiWorkspaceAuditPort audit;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        String userId = input.user().id();

        // The loaded workspace is thrown away; only a missing workspace matters here, and it
        // raises AiWorkspaceNotFoundException before any proxy lookup.
        reader.get(ctx, input.aiWorkspaceId()).orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        // A workspace that exists but has no LLM_PROXY asset raises
        // WorkspaceEntrypointsNotFoundException instead, so callers can tell the two failures
        // apart.
        String proxyId = reader
            .findAssetId(ctx, input.aiWorkspaceId(), ApiType.LLM_PROXY)
            .orElseThrow(() -> new WorkspaceEntrypointsNotFoundException(input.aiWorkspaceId()));

        // Capture previous state for audit before mutation.
        var previous = readService.read(proxyId, ctx).entrypointConfig();
        // Runs after the previous state is captured and before the write, so update is always
        // called on a proxy that has gone through ensureAdopted.
        adoptionService.ensureAdopted(proxyId, ctx, userId);

        LlmEntrypointConfig updated = writeService.update(proxyId, input.entrypointConfig(), ctx, userId);

        audit.entrypointsUpdated(ctx, userId, input.aiWorkspaceId(), previous, updated);

        // The returned config is the value the write service returned, not input.entrypointConfig,
        // so any adjustments the service makes are what the caller sees.
        return new Output(updated, exposedUrls.get(proxyId, ctx));
    }

    public record Input(ExecutionContext executionContext, User user, String aiWorkspaceId, LlmEntrypointConfig entrypointConfig) {}

    public record Output(LlmEntrypointConfig entrypointConfig, List<String> exposedUrls) {}
}
