package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Authoring-time model-governance posture for a provider.
 *
 * <ul>
 *   <li>{@link RegisteredOnly} — only registered models are accepted.</li>
 *   <li>{@link AcceptUnregistered} — unknown models are accepted too, matched by {@code glob},
 *       with naming driven by {@link PrefixPolicy}.</li>
 * </ul>
 */
public sealed interface ModelGovernance
    permits ModelGovernance.RegisteredOnly, ModelGovernance.AcceptUnregistered {

    /**
     * Both variants carry a prefix policy, so it can be read without knowing which variant is
     * held.
     */
    PrefixPolicy prefixPolicy();

    /** Default used when {@code governance} is omitted: registered models only, prefixed both ways. */
    static ModelGovernance defaultGovernance() {
        // Returns a new instance on every call, with aliasOnly set to false.
        return new RegisteredOnly(PrefixPolicy.PREFIXED_BOTH, false);
    }

    enum PrefixPolicy {
        /** Upstream + response carry both <code>&lt;alias&gt;/&lt;model&gt;</code>. Default. */
        PREFIXED_BOTH,
        /** Upstream gets <code>&lt;model&gt;</code>; response carries only <code>&lt;alias&gt;/&lt;model&gt;</code>. */
        PREFIXED_ALIAS,
        /** Upstream gets <code>&lt;alias&gt;/&lt;model&gt;</code>; response carries <code>&lt;model&gt;</code>. */
        PREFIXED_MODEL,
        /** Upstream and response carry the bare model. */
        NO_PREFIX
    }

    /**
     * aliasOnly exists only on this variant, and glob only on AcceptUnregistered, where it must
     * not be blank.
     */
    record RegisteredOnly(@NotNull PrefixPolicy prefixPolicy, boolean aliasOnly) implements ModelGovernance {}

    record AcceptUnregistered(@NotNull PrefixPolicy prefixPolicy, @NotBlank String glob) implements ModelGovernance {}
}
