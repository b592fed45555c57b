package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A provider entry of an LLM proxy: either a verbatim Inline definition or a
 * reference to a Catalog/Managed provider, alongside per-provider model governance.
 *
 * <p>{@link #governance()} is required; use {@link ModelGovernance#defaultGovernance()}
 * instead of null.
 */
public sealed interface LlmProvider permits LlmProvider.Inline, LlmProvider.Catalog, LlmProvider.Managed {

    /**
     * Every variant must return a non-null value; validation rejects null here.
     */
    ModelGovernance governance();

    /**
     * Each variant returns the size of its own models list.
     */
    int modelCount();

    /**
     * Verbatim, fully-defined provider. {@link #provider()} selects the request
     * format; {@link #target()} names the target provider.
     */
    record Inline(
        @Nullable String entityId,
        @NotBlank String name,
        @NotNull LlmRequestFormat provider,
        @NotBlank String target,
        @NotNull @Valid LlmProviderAuth authentication,
        @NotEmpty List<@Valid LlmModel> models,
        @NotNull @Valid ModelGovernance governance,
        @Valid @Nullable ProviderConfiguration providerConfiguration
    ) implements LlmProvider {

        /** Convenience: Inline with no entity id, default governance, no provider-local config. */
        public Inline(String name, LlmRequestFormat provider, String target,
                      LlmProviderAuth authentication, List<LlmModel> models) {
            // Leaves entityId and providerConfiguration null and uses the default governance, so a
            // valid Inline needs only the five listed values.
            this(null, name, provider, target, authentication, models, ModelGovernance.defaultGovernance(), null);
        }

        /** Convenience: Inline with no entity id and no provider-local config. */
        public Inline(String name, LlmRequestFormat provider, String target,
                      LlmProviderAuth authentication, List<LlmModel> models, ModelGovernance governance) {
            this(null, name, provider, target, authentication, models, governance, null);
        }

        /** Convenience: Inline with no provider-local config. */
        public Inline(@Nullable String entityId, String name, LlmRequestFormat provider, String target,
                      LlmProviderAuth authentication, List<LlmModel> models, ModelGovernance governance) {
            this(entityId, name, provider, target, authentication, models, governance, null);
        }

        @Override
        public int modelCount() {
            return models.size();
        }
    }

    /** Reference to a catalog entry. */
    record Catalog(
        @NotNull UUID catalogSourceId,
        Map<String, String> credentials,
        @NotEmpty List<Catalog.@Valid Model> models,
        @NotNull @Valid ModelGovernance governance
    ) implements LlmProvider {

        public Catalog {
            // A null credentials map becomes an empty map. The stored map is an immutable copy, so
            // later changes to the caller's map are not seen. Map.copyOf throws on null keys or
            // values.
            credentials = credentials == null ? Map.of() : Map.copyOf(credentials);
        }

        public Catalog(UUID catalogSourceId, Map<String, String> credentials, List<Model> models) {
            this(catalogSourceId, credentials, models, ModelGovernance.defaultGovernance());
        }

        @Override
        public int modelCount() {
            return models.size();
        }

        /** A catalog model entry; {@code parametersOverride} is kept as an opaque string. */
        public record Model(
            @NotNull UUID catalogId,
            List<@Pattern(regexp = "^[^:]+$", message = "alias must not contain ':'") String> aliases,
            @Nullable String parametersOverride
        ) {
            public Model {
                // Null aliases become an empty list, and List.copyOf throws on null elements.
                // Validation also needs at least one character and no ':' in each alias, so "" and
                // "a:b" both fail.
                aliases = aliases == null ? List.of() : List.copyOf(aliases);
            }

            /**
             * A model with no aliases and no parameter override.
             */
            public Model(UUID catalogId) {
                this(catalogId, List.of(), null);
            }
        }
    }

    /** Reference to a managed provider. */
    record Managed(
        @NotNull UUID providerId,
        @NotEmpty List<Managed.@Valid Model> models,
        @NotNull @Valid ModelGovernance governance
    ) implements LlmProvider {

        public Managed {
            // Null models become an empty list, so modelCount() returns 0 instead of throwing.
            // @NotEmpty still rejects that list when the record is validated.
            models = models == null ? List.of() : List.copyOf(models);
        }

        public Managed(UUID providerId, List<Model> models) {
            this(providerId, models, ModelGovernance.defaultGovernance());
        }

        @Override
        public int modelCount() {
            return models.size();
        }

        /** A managed-provider model entry: a {@code name} plus the same alias/override overlay as Catalog models. */
        public record Model(
            @NotBlank String name,
            List<@Pattern(regexp = "^[^:]+$", message = "alias must not contain ':'") String> aliases,
            @Nullable String parametersOverride
        ) {
            public Model {
                // Same normalisation as the Catalog model: null aliases become an empty list,
                // which is an immutable copy.
                aliases = aliases == null ? List.of() : List.copyOf(aliases);
            }

            public Model(String name) {
                this(name, List.of(), null);
            }
        }
    }
}
