package com.mineza.gamma.module.aim.core.llm.model;

import java.util.Map;

/** A single change to one endpoint group. */
public sealed interface LlmProxyEndpointGroupChange
    permits LlmProxyEndpointGroupChange.Rename, LlmProxyEndpointGroupChange.ReplaceSettings {

    /** Renames the group. */
    record Rename(String name) implements LlmProxyEndpointGroupChange {

    }

    /**
     * Replaces the group's shared configuration.
     *
     * @param providersTakeThem whether the group's providers take the settings as well
     */
    record ReplaceSettings(
        Map<String, Object> sharedConfiguration,
        boolean providersTakeThem
    ) implements LlmProxyEndpointGroupChange {

    }
}
