package com.mineza.gamma.module.aim.core.source.model;

/**
 * Carries only a name, and create never compares it when matching.
 */
public record ManualSourceDef(String name) implements SourceDefinition {}
