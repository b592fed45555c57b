/*
 * An error raised while generating a capability, recorded under its key.
 */
package com.mineza.gamma.module.aim.core.tool.model;

public record CapabilityGenerationError(String key, String message) {}
