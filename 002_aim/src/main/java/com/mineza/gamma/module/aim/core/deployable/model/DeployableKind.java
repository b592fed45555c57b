/*
 * Kinds of proxy a deployable can be, with lenient parsing from free text.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.Locale;
import java.util.Optional;

/** The kind of proxy a deployable is. */
public enum DeployableKind {
    LLM,
    MCP,
    A2A;

    /** The kind named by the text, whatever its case; empty for null or an unknown name. */
    public static Optional<DeployableKind> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            // Trims and uppercases before matching, so " mcp " parses to MCP. An unknown name
            // raises IllegalArgumentException, which is caught below and turned into empty.
            return Optional.of(valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
