/*
 * Checks LLM provider definitions and throws ValidationDomainException on the first rule broken.
 * validate dispatches each entry to a per-variant check: Inline entries need consistent Vertex AI
 * settings, no vault credential reference, at least one model, unique model names, aliases under
 * aliasOnly governance, and complete auth fields. Catalog and Managed entries get their own model
 * and alias checks. validateAll first runs validate on every entry and then rejects duplicates
 * across the list.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.CredentialReference;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public final class LlmProviderValidationDomainService {

    private LlmProviderValidationDomainService() {}

    /**
     * Per-entry errors are raised before any duplicate error. Managed entries are unique by
     * provider id. Inline entries are unique by routing name and by name. Catalog entries are
     * unique by routing name.
     */
    public static void validateAll(List<? extends LlmProvider> providers) {
        providers.forEach(LlmProviderValidationDomainService::validate);

        var seenInventoryProviders = new HashSet<UUID>();
        // Inline and Catalog entries share this set, so an Inline whose entity id equals a catalog
        // source id's string form is reported as a duplicate.
        var seenRoutingNames = new HashSet<String>();
        var seenInlineNames = new HashSet<String>();
        for (var provider : providers) {
            switch (provider) {
                case LlmProvider.Managed managed -> {
                    if (!seenInventoryProviders.add(managed.providerId())) {
                        throw new ValidationDomainException(
                            "Provider " + managed.providerId() + " is declared more than once."
                        );
                    }
                }
                case LlmProvider.Inline inline -> {
                    // When the routing name is already taken, the check short-circuits and the
                    // name is not added, but the exception is thrown either way.
                    if (!seenRoutingNames.add(LlmProviderRoutingName.of(inline)) || !seenInlineNames.add(
                        inline.name()
                    )) {
                        throw new ValidationDomainException(
                            "Provider \"" + inline.name() + "\" is declared more than once."
                        );
                    }
                }
                case LlmProvider.Catalog catalog -> {
                    if (!seenRoutingNames.add(LlmProviderRoutingName.of(catalog))) {
                        throw new ValidationDomainException(
                            "Catalog provider " + catalog.catalogSourceId() + " is declared more than once."
                        );
                    }
                }
            }
        }
    }

    public static void validate(LlmProvider provider) {
        switch (provider) {
            case LlmProvider.Inline inline -> validateInline(inline);
            case LlmProvider.Catalog catalog -> validateCatalog(catalog);
            case LlmProvider.Managed managed -> validateManaged(managed);
        }
    }

    /**
     * The checks run in a fixed order: format and configuration first, then the vault reference,
     * model presence, duplicate names, aliases, and auth fields. The first failure decides the
     * message.
     */
    private static void validateInline(LlmProvider.Inline provider) {
        validateVertexAiConsistency(provider);
        rejectCredentialReference("Provider \"" + provider.name() + "\"", secretOf(provider.authentication()));
        if (provider.models() == null || provider.models().isEmpty()) {
            throw new ValidationDomainException("Provider \"" + provider.name() + "\" must declare at least one model.");
        }
        var names = provider.models().stream().map(LlmModel::name).toList();
        // Model names are compared case-sensitively here, so "GPT-4o" and "gpt-4o" can both be
        // declared on an Inline entry.
        if (new HashSet<>(names).size() != names.size()) {
            throw new ValidationDomainException("Provider \"" + provider.name() + "\" declares duplicate model names.");
        }
        requireAliasesWhenAliasOnly(
            "Provider \"" + provider.name() + "\"",
            provider.governance(),
            provider.models().stream().map(m -> m.aliases().isEmpty()).toList()
        );
        // The switch covers all four auth variants. None has no fields to check, and each other
        // variant requires its own non-blank values.
        switch (provider.authentication()) {
            case LlmProviderAuth.None ignored -> {}
            case LlmProviderAuth.ApiKey apiKey -> {
                if (!notBlank(apiKey.headerName()) || !notBlank(apiKey.apiKey())) {
                    throw new ValidationDomainException(
                        "Provider \"" + provider.name() + "\": auth type API_KEY requires both headerName and apiKey."
                    );
                }
            }
            case LlmProviderAuth.Bearer bearer -> {
                if (!notBlank(bearer.bearer())) {
                    throw new ValidationDomainException(
                        "Provider \"" + provider.name() + "\": auth type BEARER requires a non-blank bearer."
                    );
                }
            }
            case LlmProviderAuth.ServiceAccount serviceAccount -> {
                if (!notBlank(serviceAccount.serviceAccountKey())) {
                    throw new ValidationDomainException(
                        "Provider \"" +
                            provider.name() +
                            "\": auth type SERVICE_ACCOUNT requires a non-blank serviceAccountKey."
                    );
                }
            }
        }
    }

    // Vertex AI is the only format that takes a provider configuration, and
    // service-account authentication is only accepted for that format.
    private static void validateVertexAiConsistency(LlmProvider.Inline provider) {
        var label = "Provider \"" + provider.name() + "\"";
        var isVertexAi = provider.provider() == LlmRequestFormat.VERTEX_AI;
        var hasServiceAccount = provider.authentication() instanceof LlmProviderAuth.ServiceAccount;

        if (isVertexAi) {
            // When this check passes, the binding vertexAi stays in scope for the projectId check
            // that follows.
            if (!(provider.providerConfiguration() instanceof ProviderConfiguration.VertexAi vertexAi)) {
                throw new ValidationDomainException(
                    label + ": format VERTEX_AI requires a VERTEX_AI providerConfiguration."
                );
            }
            // Only a null projectId is rejected; a blank one passes this check.
            if (vertexAi.projectId() == null) {
                throw new ValidationDomainException(label + ": format VERTEX_AI requires a projectId.");
            }
            if (!hasServiceAccount) {
                throw new ValidationDomainException(
                    label + ": format VERTEX_AI requires SERVICE_ACCOUNT authentication."
                );
            }
        } else {
            // Outside Vertex AI, both a provider configuration and service-account auth are
            // rejected.
            if (provider.providerConfiguration() != null) {
                throw new ValidationDomainException(
                    label + ": providerConfiguration is only supported for the VERTEX_AI format."
                );
            }
            if (hasServiceAccount) {
                throw new ValidationDomainException(
                    label + ": SERVICE_ACCOUNT authentication is only supported for the VERTEX_AI format."
                );
            }
        }
    }

    private static void validateCatalog(LlmProvider.Catalog provider) {
        // Every credential value is checked, not only a secret field, so any value that is a vault
        // reference fails.
        provider
            .credentials()
            .values()
            .forEach(value -> rejectCredentialReference("Catalog provider " + provider.catalogSourceId(), value));
        if (provider.models() == null || provider.models().isEmpty()) {
            throw new ValidationDomainException(
                "Catalog provider " + provider.catalogSourceId() + " must declare at least one model."
            );
        }
        requireAliasesWhenAliasOnly(
            "Catalog provider " + provider.catalogSourceId(),
            provider.governance(),
            provider.models().stream().map(m -> m.aliases().isEmpty()).toList()
        );
    }

    private static void validateManaged(LlmProvider.Managed provider) {
        var label = "Provider " + provider.providerId();
        if (provider.models().isEmpty()) {
            throw new ValidationDomainException(label + " must declare at least one model.");
        }
        // Names are lower-cased with Locale.ROOT before comparing, so "GPT-4o" and "gpt-4o" count
        // as duplicates for a Managed entry.
        var names = provider
            .models()
            .stream()
            .map(model -> model.name().toLowerCase(Locale.ROOT))
            .toList();
        if (new HashSet<>(names).size() != names.size()) {
            throw new ValidationDomainException(label + " declares duplicate model names.");
        }
        requireAliasesWhenAliasOnly(
            label,
            provider.governance(),
            provider.models().stream().map(m -> m.aliases().isEmpty()).toList()
        );
    }

    private static void rejectCredentialReference(String label, @Nullable String secret) {
        if (CredentialReference.isReference(secret)) {
            throw new ValidationDomainException(
                label + " cannot reference a vault credential directly; add its provider instead."
            );
        }
    }

    /**
     * Gives the single secret value of each auth variant so the vault-reference check can run on
     * it. None has no secret and yields null.
     */
    private static @Nullable String secretOf(LlmProviderAuth authentication) {
        return switch (authentication) {
            case LlmProviderAuth.None ignored -> null;
            case LlmProviderAuth.ApiKey apiKey -> apiKey.apiKey();
            case LlmProviderAuth.Bearer bearer -> bearer.bearer();
            case LlmProviderAuth.ServiceAccount serviceAccount -> serviceAccount.serviceAccountKey();
        };
    }

    // With aliasOnly governance, every model must declare at least one alias.
    private static void requireAliasesWhenAliasOnly(
        String label,
        ModelGovernance governance,
        List<Boolean> modelHasNoAlias
    ) {
        // Each list element is true for a model with no aliases. Example: [false, true] under
        // RegisteredOnly with aliasOnly set fails. Other governance types, or aliasOnly unset,
        // never fail.
        if (
            governance instanceof ModelGovernance.RegisteredOnly registered &&
            registered.aliasOnly() &&
            modelHasNoAlias.contains(true)
        ) {
            throw new ValidationDomainException(
                label + ": aliasOnly requires every model to declare at least one alias."
            );
        }
    }

    /**
     * Null and whitespace-only strings both count as blank.
     */
    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
