package com.mineza.gamma.module.aim.catalog.def;

import java.util.List;
import java.util.Map;
import org.jspecify.annotations.Nullable;

/** The agent-card shaped definition of a catalog agent. */
public record AgentDefinition(
    String name,
    @Nullable String description,
    @Nullable String url,
    @Nullable AgentProvider provider,
    @Nullable String version,
    @Nullable String documentationUrl,
    @Nullable AgentCapabilities capabilities,
    @Nullable List<String> defaultInputModes,
    @Nullable List<String> defaultOutputModes,
    @Nullable List<AgentSkill> skills,
    @Nullable Map<String, Object> securitySchemes,
    @Nullable List<Map<String, Object>> security
) {}
