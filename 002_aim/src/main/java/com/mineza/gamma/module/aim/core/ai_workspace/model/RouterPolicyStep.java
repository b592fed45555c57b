/*
 * One policy step of a router; name, configuration and condition may be null.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import org.jspecify.annotations.Nullable;

public record RouterPolicyStep(String policy, @Nullable String name, @Nullable String configuration, boolean enabled, @Nullable String condition) {}
