/*
 * Immutable prompt argument; required is a boxed Boolean, so it may be null.
 */
package com.mineza.gamma.module.aim.catalog.def;

public record PromptArgument(String name, String description, Boolean required) {}
