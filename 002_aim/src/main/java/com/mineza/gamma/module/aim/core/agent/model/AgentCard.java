package com.mineza.gamma.module.aim.core.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Remote A2A agent card, as returned by {@code FetchAgentCardUseCase}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AgentCard(
    String name,
    String description,
    String url,
    String version,
    String documentationUrl,
    AgentCardProvider provider,
    AgentCardCapabilities capabilities,
    List<String> defaultInputModes,
    List<String> defaultOutputModes,
    List<AgentCardSkill> skills,
    Map<String, Object> securitySchemes,
    List<Map<String, Object>> security
) {}
