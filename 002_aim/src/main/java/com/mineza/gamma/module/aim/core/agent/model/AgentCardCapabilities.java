/*
 * Capability flags read from a remote agent card; unknown JSON properties are ignored when
 * deserializing.
 */
package com.mineza.gamma.module.aim.core.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record AgentCardCapabilities(boolean streaming, boolean pushNotifications, boolean stateTransitionHistory) {}
