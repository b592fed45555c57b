/*
 * One skill read from an agent card; unknown JSON properties are ignored on read, and every field
 * but id and name may be null.
 */
package com.mineza.gamma.module.aim.core.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AgentCardSkill(
    String id,
    String name,
    @Nullable String description,
    @Nullable List<String> tags,
    @Nullable List<String> examples,
    @Nullable List<String> inputModes,
    @Nullable List<String> outputModes
) {}
