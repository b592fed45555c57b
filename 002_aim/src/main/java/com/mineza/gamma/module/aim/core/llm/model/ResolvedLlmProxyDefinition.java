/*
 * Carries an LLM proxy definition resolved down to per-model prices. The top record holds proxy
 * metadata, providers, plans and tags. Each ResolvedProvider holds its endpoint, auth, models,
 * governance and optional extras, and each ResolvedModel holds its aliases and Prices. Compact
 * constructors replace null tags, aliases and prices with empty or UNKNOWN values. Shorter
 * constructors fill in defaults: no tags, default governance, no provider configuration.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import com.mineza.gamma.module.aim.core.model.model.Pricing;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Backend-side, resolved shape of an LLM proxy definition.
 */
public record ResolvedLlmProxyDefinition(
    String name,
    String version,
    @Nullable String description,
    LlmType type,
    String entityId,
    List<ResolvedProvider> providers,
    LlmEntrypointConfig entrypointConfig,
    List<? extends CreateLlmProxyPlanCommand> plans,
    List<String> tags
) {

    /**
     * A null list becomes empty; otherwise List.copyOf makes an unmodifiable copy, which throws
     * NullPointerException if any tag is null.
     */
    public ResolvedLlmProxyDefinition {
        tags = tags == null ? List.of() : List.copyOf(tags);
    }

    public ResolvedLlmProxyDefinition(
        String name,
        String version,
        @Nullable String description,
        LlmType type,
        String entityId,
        List<ResolvedProvider> providers,
        LlmEntrypointConfig entrypointConfig,
        List<? extends CreateLlmProxyPlanCommand> plans
    ) {
        // Delegates with an empty tag list, so callers without tags still go through the
        // normalising compact constructor.
        this(name, version, description, type, entityId, providers, entrypointConfig, plans, List.of());
    }

    public record ResolvedProvider(
        String entityId,
        LlmRequestFormat format,
        String targetUrl,
        LlmProviderAuth auth,
        List<ResolvedModel> models,
        ModelGovernance governance,
        @Nullable ProviderConfiguration providerConfiguration
    ) {
        public ResolvedProvider(
            String entityId,
            LlmRequestFormat format,
            String targetUrl,
            LlmProviderAuth auth,
            List<ResolvedModel> models
        ) {
            // Uses ModelGovernance.defaultGovernance(), meaning registered models only with
            // PREFIXED_BOTH and aliasOnly false, and no provider configuration.
            this(entityId, format, targetUrl, auth, models,
                ModelGovernance.defaultGovernance(), null);
        }

        public ResolvedProvider(
            String entityId,
            LlmRequestFormat format,
            String targetUrl,
            LlmProviderAuth auth,
            List<ResolvedModel> models,
            ModelGovernance governance
        ) {
            // Keeps the given governance and leaves providerConfiguration null.
            this(entityId, format, targetUrl, auth, models, governance, null);
        }

        /**
         * @param aliases
         *            alternate names of this entry; empty when missing.
         * @param parametersOverride
         *            optional per-call parameters override.
         */
        public record ResolvedModel(String name,
                                    Prices prices,
                                    List<String> aliases,
                                    @Nullable String parametersOverride) {
            public ResolvedModel {
                // A missing Prices becomes the shared all-null UNKNOWN instance, so readers can
                // check individual fields without first checking the Prices object.
                prices = prices == null ? Prices.UNKNOWN : prices;
                // Null aliases become empty; otherwise they get an unmodifiable copy, so later
                // changes to the caller's list don't reach the record.
                aliases = aliases == null ? List.of() : List.copyOf(aliases);
            }

            /**
             * Shorter shape: input + output only, no alias / no override.
             */
            public ResolvedModel(String name,
                                 @Nullable Double inputPricePerMillionTokens,
                                 @Nullable Double outputPricePerMillionTokens) {
                // Cache read and write prices stay null. For example, ("m", 2.5, 10.0) yields
                // Prices(2.5, 10.0, null, null) with no aliases and no override.
                this(name, new Prices(inputPricePerMillionTokens, outputPricePerMillionTokens, null, null), List.of(), null);
            }

            /**
             * Cost per 1M tokens, taken from {@link com.mineza.gamma.module.aim.core.model.model.Pricing}.
             * Any field can be null when unknown.
             */
            public record Prices(
                @Nullable Double input,
                @Nullable Double output,
                @Nullable Double cacheRead,
                @Nullable Double cacheWrite
            ) {
                /**
                 * Shared instance returned for both a missing Prices and a null Pricing.
                 */
                public static final Prices UNKNOWN = new Prices(null, null, null, null);

                public static Prices of(@Nullable Pricing pricing) {
                    // A null Pricing short-circuits to UNKNOWN. Otherwise each per-1M amount is
                    // converted on its own, so a partly priced model keeps null only where an
                    // amount is absent.
                    if (pricing == null) return UNKNOWN;
                    return new Prices(
                        toDouble(pricing.inputPer1M()),
                        toDouble(pricing.outputPer1M()),
                        toDouble(pricing.cacheReadPer1M()),
                        toDouble(pricing.cacheWritePer1M())
                    );
                }

                private static @Nullable Double toDouble(@Nullable BigDecimal amount) {
                    // BigDecimal.doubleValue can round amounts that have no exact binary form; a
                    // null amount stays null.
                    return amount == null ? null : amount.doubleValue();
                }
            }
        }
    }
}
