package com.mineza.gamma.module.aim.core.llm.model.export;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/// Portable export of one LLM proxy: its `entityId` and its providers.
public record LlmProxyExport(
    @Nullable String entityId,
    List<Provider> providers
) {

    /**
     * Sealed, so a switch over Inline, Catalog and Managed can be exhaustive. Adding a variant
     * makes such switches fail to compile until they handle it.
     */
    public sealed interface Provider {

        /**
         * Every variant carries a governance block, so callers can read it without first matching
         * on the variant.
         */
        Governance governance();

        /// Self-contained provider: the whole connection is carried inline.
        record Inline(
            @Nullable String entityId,
            String name,
            String format,
            String target,
            Auth auth,
            List<InlineModel> models,
            Governance governance,
            @Nullable ProviderConfig providerConfiguration
        ) implements Provider {}

        /// Catalog-sourced provider: the catalog source reference plus the
        /// credentials to connect with.
        record Catalog(
            SourceRef source,
            @Nullable Map<String, String> credentials,
            List<CatalogModel> models,
            Governance governance
        ) implements Provider {}

        /// Reference to a connected provider.
        record Managed(
            ProviderRef provider,
            List<ManagedModel> models,
            Governance governance
        ) implements Provider {}
    }

    /**
     * Identifies the catalog source a Catalog provider came from. It holds no secret: the
     * credentials travel separately in the Catalog's nullable map.
     */
    public record SourceRef(String sourceKind, String name, String baseUrl, String format, AuthMethod authMethod) {}

    public record AuthMethod(String type, @Nullable String headerName) {}

    public record ProviderRef(String slug, String name, String serviceType) {}

    /// Auth of an inline provider.
    public record Auth(String type, @Nullable String headerName, @Nullable String secret) {}

    /// Provider configuration (`providerConfiguration`) of an inline provider.
    public record ProviderConfig(
        String type,
        String projectId,
        @Nullable String location,
        @Nullable String publisher
    ) {}

    /// Inline model with optional prices; null means no price set.
    public record InlineModel(
        String name,
        List<String> aliases,
        @Nullable String parametersOverride,
        @Nullable Double inputPrice,
        @Nullable Double outputPrice,
        @Nullable Double cacheReadPrice,
        @Nullable Double cacheWritePrice
    ) {}

    /// A model drawn from a catalog, carrying its full definition.
    public record CatalogModel(
        @Nullable String slug,
        String queryName,
        ModelDef definition,
        List<String> aliases,
        @Nullable String parametersOverride
    ) {}

    /// Model definition of a catalog model.
    public record ModelDef(
        String name,
        @Nullable String family,
        @Nullable Integer contextWindow,
        List<String> capabilities,
        @Nullable Pricing pricing
    ) {}

    /**
     * Amounts are per one million tokens, as the names say. For example, an inputPer1M of 3.00
     * prices 1,000 input tokens at 0.003. Each field is nullable, so an unset price stays distinct
     * from zero. These are BigDecimal while InlineModel prices are Double, so converting from
     * these to those can lose exactness.
     */
    public record Pricing(
        @Nullable BigDecimal inputPer1M,
        @Nullable BigDecimal outputPer1M,
        @Nullable BigDecimal cacheReadPer1M,
        @Nullable BigDecimal cacheWritePer1M,
        @Nullable String currency
    ) {}

    /// A model belonging to a connected (managed) provider.
    public record ManagedModel(String name, List<String> aliases, @Nullable String parametersOverride) {}

    /// Governance block of a provider.
    public record Governance(String mode, String prefixPolicy, boolean aliasOnly, @Nullable String glob) {}
}
