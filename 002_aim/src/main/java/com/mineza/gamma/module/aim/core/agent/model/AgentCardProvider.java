/*
 * Provider organization and url of a remote agent card.
 */
package com.mineza.gamma.module.aim.core.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AgentCardProvider(String organization, String url) {}
