/*
 * Caller input for creating an agent; only definition is marked required.
 */
package com.mineza.gamma.module.aim.core.agent.model;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record CreateAgentCommand(
    @Nullable String entityId,
    @Nullable String sourceId,
    @Nullable Map<String, String> metadata,
    @NotNull AgentDefinition definition
) {
    /**
     * Redeclared accessor so the NotNull constraint sits on the getter.
     */
    @NotNull
    public AgentDefinition definition() {
        return definition;
    }
}
