/*
 * Provider organization and url stored in an agent definition.
 */
package com.mineza.gamma.module.aim.core.agent.model;

public record AgentProvider(String organization, String url) {}
