/*
 * Three boolean capability flags of an agent definition.
 */
package com.mineza.gamma.module.aim.core.agent.model;

public record AgentCapabilities(boolean streaming, boolean pushNotifications, boolean stateTransitionHistory) {}
