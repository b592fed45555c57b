/*
 * An agent's skill with the same fields as AgentCardSkill but with no JSON mapping rule of its
 * own.
 */
package com.mineza.gamma.module.aim.core.agent.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record AgentSkill(
    String id,
    String name,
    @Nullable String description,
    @Nullable List<String> tags,
    @Nullable List<String> examples,
    @Nullable List<String> inputModes,
    @Nullable List<String> outputModes
) {}
