/*
 * Immutable value holding three flags: streaming, push notifications and state-transition history.
 */
package com.mineza.gamma.module.aim.catalog.def;

public record AgentCapabilities(boolean streaming, boolean pushNotifications, boolean stateTransitionHistory) {}
