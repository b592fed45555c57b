package com.mineza.gamma.module.aim.core.source.model;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Carries only a name, and create never compares it when matching.
 */
public record ManualSourceDef(String name) implements SourceDefinition {
    /** The id of the one manual source items without another source belong to. */
    public static final UUID ID = UUID.nameUUIDFromBytes("manual".getBytes(StandardCharsets.UTF_8));
}
