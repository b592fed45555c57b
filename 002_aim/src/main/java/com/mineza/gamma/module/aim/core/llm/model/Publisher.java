/*
 * The publishers a provider's models can be served by.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import java.util.Locale;

/** The Vertex AI model garden publisher that serves a provider's models; the value is written to the gateway endpoint. */
public enum Publisher {
    GOOGLE,
    ANTHROPIC;

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the default locale. For
     * example, ANTHROPIC gives "anthropic".
     */
    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
