package com.mineza.gamma.module.aim.core.model.model;

import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModelEntry;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A model as it appears in a list: either a curated catalog model or a model discovered from a
 * provider.
 *
 * <p>The kind-specific getters ({@code taskType}, {@code capabilities}, {@code contextWindow},
 * {@code addedAt}) are nullable / empty for the kinds that do not carry them.
 */
public sealed interface ModelListEntry permits ModelListEntry.OfProvider, ModelListEntry.OfCatalog {

    String name();

    @Nullable
    String sourceModelId();

    @Nullable
    String summary();

    /** Only surfaced for discoverable models; always {@code null} on the curated surface. */
    @Nullable
    ModelTaskType taskType();

    @Nullable
    Pricing pricing();

    @Nullable
    PricingOverride pricingOverride();

    /** {@code creationDate} on the curated surface, {@code importedAt} on the discoverable one. */
    @Nullable
    Instant addedAt();

    /** Context window in tokens — only surfaced for curated models; always {@code null} on the discoverable surface. */
    @Nullable
    Integer contextWindow();

    /** Capabilities — only surfaced for curated models; always empty on the discoverable surface. */
    List<String> capabilities();

    /** A curated catalog model. */
    record OfCatalog(Model model) implements ModelListEntry {

        @Override
        public String name() {
            return model.definition().name();
        }

        @Override
        public @Nullable String sourceModelId() {
            // On the curated surface, the source model id is the definition's queryName.
            return model.definition().queryName();
        }

        @Override
        public @Nullable String summary() {
            return model.definition().description();
        }

        @Override
        public @Nullable ModelTaskType taskType() {
            return null; // curated models carry no task type
        }

        @Override
        public @Nullable Pricing pricing() {
            // This is the raw suggested rate, not the effective one. Combine it with
            // pricingOverride() through Pricing.effective to get the rate in use.
            return model.definition().pricing();
        }

        @Override
        public @Nullable PricingOverride pricingOverride() {
            return model.definition().pricingOverride();
        }

        @Override
        public @Nullable Instant addedAt() {
            // Uses creationDate rather than updateDate, so editing a model does not move its
            // addedAt.
            return model.creationDate();
        }

        @Override
        public @Nullable Integer contextWindow() {
            return model.definition().contextWindow();
        }

        @Override
        public List<String> capabilities() {
            // Null becomes an empty list, so capabilities() never returns null. List.copyOf keeps
            // callers from mutating the stored list, but it throws if the list holds a null
            // element.
            var caps = model.definition().capabilities();
            return caps == null ? List.of() : List.copyOf(caps);
        }
    }

    /** A model discovered from a provider. */
    record OfProvider(ProviderModelEntry entry) implements ModelListEntry {

        @Override
        public String name() {
            return entry.model().name();
        }

        @Override
        public @Nullable String sourceModelId() {
            return entry.model().sourceModelId();
        }

        @Override
        public @Nullable String summary() {
            return entry.model().summary();
        }

        @Override
        public @Nullable ModelTaskType taskType() {
            return entry.model().taskType();
        }

        @Override
        public @Nullable Pricing pricing() {
            return entry.model().pricing();
        }

        @Override
        public @Nullable PricingOverride pricingOverride() {
            return entry.model().pricingOverride();
        }

        @Override
        public @Nullable Instant addedAt() {
            return entry.model().importedAt();
        }

        @Override
        public @Nullable Integer contextWindow() {
            return null; // discoverable models carry no context window
        }

        @Override
        public List<String> capabilities() {
            return List.of(); // discoverable models carry no capabilities
        }
    }
}
