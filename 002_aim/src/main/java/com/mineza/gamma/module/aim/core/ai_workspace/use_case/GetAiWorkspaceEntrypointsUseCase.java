/*
 * Checks that the workspace exists, finds its member asset of type LLM_PROXY, and reads that
 * proxy's entrypoint config through the LLM domain service. Two distinct exceptions separate an
 * unknown workspace from a workspace that has no LLM proxy, so a caller can tell the two cases
 * apart.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceEntrypointsNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyEntrypointsReadDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;

import io.gravitee.apim.core.UseCase;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Reads the entrypoint config of the workspace's LLM Proxy.
 */
@UseCase
@AllArgsConstructor
public class GetAiWorkspaceEntrypointsUseCase {

    private final AiWorkspaceApimReaderPort reader;
    private final LlmProxyEntrypointsReadDomainService entrypoints;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        // Existence check only: the returned workspace is discarded, and the later lookups use the
        // raw id from the input.
        reader.get(ctx, input.aiWorkspaceId()).orElseThrow(() -> new AiWorkspaceNotFoundException(input.aiWorkspaceId()));

        var proxyId = reader
            .findAssetId(ctx, input.aiWorkspaceId(), ApiType.LLM_PROXY)
            .orElseThrow(() -> new WorkspaceEntrypointsNotFoundException(input.aiWorkspaceId()));

        var result = entrypoints.read(proxyId, ctx);
        // The degraded flag is passed through unchanged from the domain service result, together
        // with the config and the exposed URLs.
        return new Output(result.entrypointConfig(), result.exposedUrls(), result.degraded());
    }

    public record Input(ExecutionContext executionContext, String aiWorkspaceId) {}

    public record Output(LlmEntrypointConfig entrypointConfig, List<String> exposedUrls, boolean degraded) {}
}
