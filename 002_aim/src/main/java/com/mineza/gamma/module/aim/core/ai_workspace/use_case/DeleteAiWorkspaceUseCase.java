/*
 * Deletes an AI workspace and decides which LLM proxy, if any, goes with it. It confirms that the
 * workspace exists and lists its LLM_PROXY assets. It passes that one proxy to the write service
 * only when there is exactly one and the workspace governs it by the product claims on it. In
 * every other case it passes an empty list, and it logs a warning when two or more proxies were
 * found.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceWriteDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceGovernance;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAssetDeploymentPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@UseCase
@RequiredArgsConstructor
public class DeleteAiWorkspaceUseCase {

    private static final Logger log = NodeLoggerFactory.getLogger(DeleteAiWorkspaceUseCase.class);

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceWriteDomainService writeDomainService;
    private final WorkspaceAssetDeploymentPort assetDeployments;

    public void execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        String aiWorkspaceId = input.aiWorkspaceId();
        // A missing workspace throws AiWorkspaceNotFoundException before any asset lookup.
        reader.get(ctx, aiWorkspaceId).orElseThrow(() -> new AiWorkspaceNotFoundException(aiWorkspaceId));
        // With more than one LLM proxy none can be told to be the workspace's own; log it.
        List<String> llmProxies = reader.findAssetIdsOfKind(ctx, aiWorkspaceId, ApiType.LLM_PROXY);
        if (llmProxies.size() > 1) {
            log.warn(
                "AI Workspace {} holds {} LLM proxies; none can be told to be its own, so all are left detached: {}",
                aiWorkspaceId,
                llmProxies.size(),
                llmProxies
            );
        }
        // Only a single LLM proxy that this workspace governs is deleted along with it.
        List<String> ownProxy = llmProxies.size() == 1 && governs(ctx, aiWorkspaceId, llmProxies.getFirst())
            ? llmProxies
            : List.of();
        // For example, a single proxy [p1] governed by this workspace gives [p1]. Either [p1, p2]
        // or an ungoverned [p1] gives an empty list, so no proxy is handed over for deletion.
        writeDomainService.delete(aiWorkspaceId, ownProxy, ctx, input.user().id());
    }

    private boolean governs(ExecutionContext ctx, String aiWorkspaceId, String apiId) {
        // The claims lookup is asked about one api id. If the map has no entry for it, an empty
        // set is used, so governs never gets null.
        var claims = assetDeployments.claimingProductIds(ctx, Set.of(apiId)).getOrDefault(apiId, Set.of());
        return WorkspaceGovernance.governs(aiWorkspaceId, claims);
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String aiWorkspaceId
    ) {}
}
