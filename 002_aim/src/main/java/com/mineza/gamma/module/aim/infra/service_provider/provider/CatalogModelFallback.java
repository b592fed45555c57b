package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.mineza.gamma.module.aim.catalog.def.ModelDefinitionMapper;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceList;
import com.mineza.gamma.module.aim.catalog.imports.ProviderModelCandidate;
import com.mineza.gamma.module.aim.catalog.imports.SourceIntegrationTemplate;
import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.provider.model.RegistryModelRef;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelCatalogFallbackPort;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Model evidence from the catalog. Two lookups: one by target URL host and model name,
 * matched against the templates' default base URLs, and one by registry reference,
 * resolved against the templates and then the price lists.
 */
public class CatalogModelFallback implements ModelCatalogFallbackPort {

    private final Supplier<List<SourceIntegrationTemplate>> templates;
    private final Supplier<List<ModelPriceList>> priceLists;

    public CatalogModelFallback(
            Supplier<List<SourceIntegrationTemplate>> templates,
            Supplier<List<ModelPriceList>> priceLists) {
        this.templates = templates;
        this.priceLists = priceLists;
    }

    @Override
    public Optional<Published> lookup(String targetUri, String modelName) {
        String host = hostOf(targetUri);
        // A null host also covers blank, unparseable and scheme-less URLs.
        if (host == null || modelName == null || modelName.isBlank()) {
            // No host is no match.
            return Optional.empty();
        }
        // Only the first template with a matching host is searched. A later template on the same
        // host is never consulted, even if the first lacks the model.
        return templates.get().stream()
                .filter(template -> host.equals(hostOf(template.defaultBaseUrl())))
                .findFirst()
                .flatMap(template -> template.models().stream()
                        .filter(model -> matches(model, modelName))
                        .findFirst()
                        .map(model -> new Published(pricingOf(model, template.pricingAsOf()), summaryOf(model))));
    }

    /**
     * A template id wins over a price list with the same id. Price lists are read only when no
     * template matches.
     */
    @Override
    public Optional<Published> lookup(RegistryModelRef ref) {
        // The reference addresses the catalog directly by template id.
        return templates.get().stream()
                .filter(template -> ref.templateId().equals(template.id()))
                .findFirst()
                .map(template -> new Entry(template.models(), template.pricingAsOf()))
                // Otherwise the id may name a price list.
                .or(() -> priceLists.get().stream()
                        .filter(list -> ref.templateId().equals(list.id()))
                        .findFirst()
                        .map(list -> new Entry(list.models(), list.pricingAsOf())))
                .flatMap(entry -> entry.models().stream()
                        // Model ids are matched case-insensitively.
                        .filter(model -> ref.modelId().equalsIgnoreCase(model.id()))
                        .findFirst()
                        .map(model -> new Published(pricingOf(model, entry.pricingAsOf()), summaryOf(model))));
    }

    /** One source's models, with the asOf its pricing carries when it has none of its own. */
    private record Entry(List<ProviderModelCandidate> models, @Nullable String pricingAsOf) {}

    private static boolean matches(ProviderModelCandidate model, String modelName) {
        // A match on either the id or the display name counts, ignoring case.
        return modelName.equalsIgnoreCase(model.id()) || modelName.equalsIgnoreCase(model.name());
    }

    /** A pricing that carries neither an input nor an output price contributes nothing. */
    private static @Nullable Pricing pricingOf(ProviderModelCandidate model, @Nullable String entryAsOf) {
        com.mineza.gamma.module.aim.catalog.def.Pricing source = model.pricing();
        // Pricing with only one of the two prices is still published.
        if (source == null || (source.inputPer1M() == null && source.outputPer1M() == null)) {
            return null;
        }
        // The model's own asOf overrides the one carried by its source.
        String asOf = source.asOf() != null ? source.asOf() : entryAsOf;
        return ModelDefinitionMapper.toCorePricing(source).withAsOf(asOf);
    }

    private static @Nullable String summaryOf(ProviderModelCandidate model) {
        ArrayList<String> parts = new ArrayList<>(2);
        if (model.contextWindow() != null && model.contextWindow() > 0) {
            // For example, 128000 formats as "128,000 token context".
            parts.add(String.format(Locale.ROOT, "%,d token context", model.contextWindow()));
        }
        List<String> caps = model.capabilities();
        if (caps != null && !caps.isEmpty()) {
            parts.add(String.join(", ", caps));
        }
        // For example, "128,000 token context · chat, tools". With no window and no capabilities,
        // the result is null.
        return parts.isEmpty() ? null : String.join(" · ", parts);
    }

    /** Host only, case-folded: scheme, port, and path are ignored. */
    private static @Nullable String hostOf(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax. A string like
            // "host.example" parses as a path, so getHost returns null.
            String host = URI.create(url.trim()).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
