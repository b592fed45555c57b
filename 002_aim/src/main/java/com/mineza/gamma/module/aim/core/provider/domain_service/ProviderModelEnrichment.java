package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelRegistryMismatchException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelRegistryUnknownException;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.RegistryModelRef;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelCatalogFallbackPort;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Enrichment and validation of a provider's models against the model catalog. */
public final class ProviderModelEnrichment {

    private ProviderModelEnrichment() {}

    /**
     * Applies the catalog's published pricing to each model, and its published summary when the
     * model has none. A model with a {@code registryRef} is looked up by it; otherwise by address.
     */
    public static List<ProviderModel> applyPublished(
        List<ProviderModel> models,
        ProviderConnection connection,
        ModelCatalogFallbackPort catalog
    ) {
        return models
            .stream()
            .map(model -> {
                // A registryRef takes precedence over the address. A lookup that finds nothing
                // gives null.
                var published = (model.registryRef() != null
                        ? catalog.lookup(model.registryRef())
                        : byAddress(connection, model, catalog)
                )
                    .orElse(null);
                // Pricing is always replaced, so a model the catalog does not know ends up with
                // null pricing.
                var priced = model.withPricing(published == null ? null : published.pricing());
                var summary = published == null ? null : published.summary();
                // The catalog summary fills in only a blank summary; a non-blank one is kept.
                return isBlank(priced.summary()) && summary != null ? priced.withSummary(summary) : priced;
            })
            .toList();
    }

    /**
     * Looks a model up by the connection's registry template when it has one, otherwise by the target
     * URI and the model name.
     */
    private static Optional<ModelCatalogFallbackPort.Published> byAddress(
        ProviderConnection connection,
        ProviderModel model,
        ModelCatalogFallbackPort catalog
    ) {
        var template = connection.registryTemplateId();
        if (template != null) {
            // The template lookup keys on upstreamName, while the address lookup keys on name.
            return catalog.lookup(new RegistryModelRef(template, model.upstreamName()));
        }
        return catalog.lookup(connection.targetUri(), model.name());
    }

    /** Requires every {@code registryRef} carried by the declared models to resolve in the catalog. */
    public static void requireKnownRegistryRefs(@Nullable List<ProviderModel> declared, ModelCatalogFallbackPort catalog) {
        // With no owned models, every declared ref is checked.
        requireKnownRegistryRefs(declared, List.of(), catalog);
    }

    /**
     * Requires every {@code registryRef} carried by the declared models to match the model's name or
     * source model id and to resolve in the catalog. Models whose name matches an owned model are
     * skipped.
     */
    public static void requireKnownRegistryRefs(@Nullable List<ProviderModel> declared, List<ProviderModel> owned, ModelCatalogFallbackPort catalog) {
        // A null list has nothing to check.
        if (declared == null) {
            return;
        }
        for (var model : declared) {
            var ref = model.registryRef();
            // Owned models skip both the match and the catalog check; ownership is matched on
            // trimmed name, ignoring case.
            if (ref == null || isOwned(model, owned)) {
                continue;
            }
            // The pinned model id must be the model's name or its source model id.
            if (
                !ref.modelId().equalsIgnoreCase(trimmed(model.name())) &&
                !ref.modelId().equalsIgnoreCase(trimmed(model.sourceModelId()))
            ) {
                throw new ProviderModelRegistryMismatchException(model.name(), ref);
            }
            // The catalog is queried only for refs that passed the name match.
            if (catalog.lookup(ref).isEmpty()) {
                throw new ProviderModelRegistryUnknownException(ref);
            }
        }
    }

    private static boolean isOwned(ProviderModel model, List<ProviderModel> owned) {
        var name = trimmed(model.name());
        return owned.stream().anyMatch(stored -> stored.name().equalsIgnoreCase(name));
    }

    private static @Nullable String trimmed(@Nullable String value) {
        return value == null ? null : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
