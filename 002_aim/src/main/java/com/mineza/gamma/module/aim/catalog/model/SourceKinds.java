/*
 * Classifies source kinds by their string prefix.
 */
package com.mineza.gamma.module.aim.catalog.model;

/** Rules on source kinds. */
public final class SourceKinds {

    private static final String LLM_PROVIDER_PREFIX = "llm.provider.";

    private SourceKinds() {}

    /** True for the kinds of sources that are LLM providers ({@code llm.provider.<provider>}). */
    public static boolean isLlmProvider(String sourceKind) {
        // A null kind is never a provider, and the match is case-sensitive, so "LLM.provider.x"
        // does not count.
        return sourceKind != null && sourceKind.startsWith(LLM_PROVIDER_PREFIX);
    }
}
