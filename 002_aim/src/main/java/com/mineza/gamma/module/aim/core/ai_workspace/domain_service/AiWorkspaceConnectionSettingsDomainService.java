/*
 * Reads and replaces an AI workspace's connection settings, which are stored on the first endpoint
 * group of the workspace's LLM proxy asset. Both operations find the proxy id through the reader
 * port, fetch its endpoint groups through the writer port, and take the first group. Reading falls
 * back to empty settings when the proxy or the group is missing, while updating throws
 * WorkspaceConnectionSettingsNotFoundException in either case. Every result passes through the
 * same redaction, including the group that an update writes back.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.domain_service;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceConnectionSettingsNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceConnectionSettings;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroupChange;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;
import com.mineza.gamma.module.aim.core.shared.ConnectionSettingsSecrets;

import io.gravitee.apim.core.DomainService;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

@DomainService
@AllArgsConstructor
public class AiWorkspaceConnectionSettingsDomainService {

    private final AiWorkspaceApimReaderPort reader;
    private final LlmProxyApimWriterPort llmProxyWriter;

    public WorkspaceConnectionSettings get(ExecutionContext ctx, AiWorkspace workspace) {
        return reader
            .findAssetId(ctx, workspace.id(), ApiType.LLM_PROXY)
            .flatMap(proxyId -> primaryGroup(llmProxyWriter.readLlmProxyEndpointGroups(proxyId, ctx)))
            .map(AiWorkspaceConnectionSettingsDomainService::toConnectionSettings)
            .orElse(WorkspaceConnectionSettings.empty());
    }

    /**
     * Redacts both the group-level configuration and each endpoint's configuration, and keeps the
     * endpoints in list order. A null group-level configuration becomes an empty map rather than
     * reaching the redaction.
     */
    private static WorkspaceConnectionSettings toConnectionSettings(LlmProxyEndpointGroup group) {
        return new WorkspaceConnectionSettings(
            group.sharedConfiguration() == null ? Map.of() : ConnectionSettingsSecrets.redacted(group.sharedConfiguration()),
            group
                .endpoints()
                .stream()
                .map(endpoint ->
                    new LlmProxyEndpointGroup.EndpointConnectionSettings(
                        endpoint.name(),
                        ConnectionSettingsSecrets.redacted(endpoint.sharedConfiguration())
                    )
                )
                .toList()
        );
    }

    public WorkspaceConnectionSettings update(
        ExecutionContext ctx,
        String userId,
        AiWorkspace workspace,
        Map<String, Object> sharedConfiguration
    ) {
        String proxyId = reader
            .findAssetId(ctx, workspace.id(), ApiType.LLM_PROXY)
            .orElseThrow(() -> new WorkspaceConnectionSettingsNotFoundException(workspace.id()));
        LlmProxyEndpointGroup group = primaryGroup(llmProxyWriter.readLlmProxyEndpointGroups(proxyId, ctx))
            .orElseThrow(() -> new WorkspaceConnectionSettingsNotFoundException(workspace.id()));
        // The submitted map is not written as is: ConnectionSettingsSecrets.carriedOver combines
        // it with the group's stored configuration, and the result replaces the group's settings.
        Map<String, Object> toStore = ConnectionSettingsSecrets.carriedOver(sharedConfiguration, group.sharedConfiguration());
        // The response is built from the group the writer returns, not from toStore, so it is
        // redacted exactly as get would redact it.
        return toConnectionSettings(
            llmProxyWriter.changeLlmProxyEndpointGroup(
                proxyId,
                group.name(),
                new LlmProxyEndpointGroupChange.ReplaceSettings(toStore, true),
                ctx,
                userId
            )
        );
    }

    /**
     * The primary group is simply the first group in the order the writer returns them. An empty
     * list gives an empty Optional, which get turns into empty settings and update into a
     * not-found exception.
     */
    private static Optional<LlmProxyEndpointGroup> primaryGroup(List<LlmProxyEndpointGroup> groups) {
        return groups.stream().findFirst();
    }
}
