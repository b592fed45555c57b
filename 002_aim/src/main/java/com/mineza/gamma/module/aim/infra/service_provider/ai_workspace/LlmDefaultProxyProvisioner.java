/*
 * Creates, retags and deletes the default LLM proxy of a workspace by delegating to the LLM proxy
 * services. A new proxy is a universal LLM proxy with entrypoints derived from the workspace name,
 * no plans and no deployment at creation. Deletion removes the proxy's API and then the module's
 * own record of it for the current environment.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.DefaultLlmProxyProvisionerPort;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableGammaRecordPort;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyEntrypoints;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyPlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * The workspace's default LLM proxy, created and removed through the LLM proxy services. The LLM write service is
 * resolved when a proxy is provisioned, so the workspace jobs that never provision one do not build it.
 */
@Component
@RequiredArgsConstructor
public class LlmDefaultProxyProvisioner implements DefaultLlmProxyProvisionerPort {

    /**
     * getObject resolves the service on each provision call, not when this component is built.
     */
    private final ObjectProvider<LlmProxyWriteDomainService> llmProxyWriteDomainService;
    private final LlmProxyApimWriterPort llmProxyApimWriter;
    private final DeployableGammaRecordPort gammaRecords;

    /** Parameters are named as the caller passes them: the workspace's name, version, description and tags. */
    @Override
    public String provision(String name, String version, @Nullable String description, List<String> tags, List<? extends LlmProvider> providers, ExecutionContext ctx, String userId) {
        // Providers and tags are copied into unmodifiable lists. The entrypoint configuration
        // comes from the proxy name, so it equals the workspace name.
        var command = new DefaultProxy(name, version, description, List.copyOf(providers), LlmProxyEntrypoints.forProxyName(name), List.copyOf(tags));
        // Returns the id of the created proxy.
        return llmProxyWriteDomainService.getObject().create(command, ctx, userId).id();
    }

    @Override
    public void updateTags(String llmProxyApiId, List<String> tags, ExecutionContext ctx, String userId) {
        llmProxyApimWriter.updateApiTags(llmProxyApiId, tags, ctx, userId);
    }

    @Override
    public void delete(String llmProxyApiId, ExecutionContext ctx, String userId) {
        // If deleting the API throws, the record below is left in place.
        llmProxyApimWriter.deleteApi(llmProxyApiId, ctx, userId);
        // The module's own record of the proxy goes as a deployable delete removes it.
        gammaRecords.deleteForApi(DeployableKind.LLM, llmProxyApiId, ctx.getEnvironmentId());
    }

    /**
     * Fixed answers for the creation command: universal type, no plans, and no deploy on creation.
     */
    private record DefaultProxy(String name, String version, @Nullable String description, List<LlmProvider> providers, LlmEntrypointConfig entrypointConfig, List<String> tags)
        implements CreateLlmProxyCommand {
        @Override
        public LlmType type() {
            return LlmType.UNIVERSAL;
        }

        @Override
        public List<CreateLlmProxyPlanCommand> plans() {
            return List.of();
        }

        @Override
        public boolean deploy() {
            return false;
        }
    }
}
