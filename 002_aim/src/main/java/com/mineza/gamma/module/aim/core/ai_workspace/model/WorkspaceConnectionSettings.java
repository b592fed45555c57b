/*
 * Pairs the settings shared by all providers with each provider's own; empty() gives neither,
 * using immutable collections.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;
import java.util.List;
import java.util.Map;

/** The connection settings shared by the workspace's providers, and each provider's own. */
public record WorkspaceConnectionSettings(Map<String, Object> sharedConfiguration, List<LlmProxyEndpointGroup.EndpointConnectionSettings> providers) {
    public static WorkspaceConnectionSettings empty() {
        return new WorkspaceConnectionSettings(Map.of(), List.of());
    }
}
