/*
 * Merges the per-deployment settings from a deployed node's provider list into a stored provider
 * list. Only the deployed Inline entries are used; they are indexed by routing name, and each
 * stored entry is matched to one of them through LlmProviderRoutingName. Managed entries go
 * through an inventory lookup first, to get their slug. overlay keeps every stored entry and
 * updates only the matched ones. restore keeps only the matched stored entries and then appends
 * the deployed entries that no stored entry matched.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the deployed node's per-deployment settings (models, credentials,
 * overrides, governance) while taking the stored list's structure (membership,
 * ordering, provider reference).
 *
 * <p>Providers are matched against the deployed node by routing name.</p>
 */
public final class LlmProviderDeployedSettings {

    private LlmProviderDeployedSettings() {}

    /**
     * Applies the deployed node's per-deployment settings onto the stored
     * providers, matching each entry by its routing name. Entries without a
     * deployed counterpart are kept unchanged.
     */
    public static List<LlmProvider> overlay(
        List<LlmProvider> stored,
        List<LlmProvider> deployed,
        Function<LlmProvider.Managed, @Nullable Provider> inventory
    ) {
        // Only deployed Inline entries can be matched, so a stored entry counts as deployed only
        // when an Inline with its routing name exists.
        var byRoutingName = byRoutingName(deployed);
        return stored
            .stream()
            .map(provider -> {
                var live = liveEndpointOf(provider, byRoutingName, inventory);
                // A stored entry with no deployed match is passed through as the same object, so
                // the result has the same size and order as stored.
                return live == null ? provider : withDeployedSettings(provider, live, inventory);
            })
            .toList();
    }

    /**
     * Rebuilds entries from the deployed node: stored providers with a deployed
     * counterpart take its settings, and deployed providers no stored entry
     * routes to are added back, as managed providers when an inventory provider
     * with that slug has matching models, otherwise as they are deployed.
     * Returns the stored list unchanged when nothing is deployed.
     */
    public static List<LlmProvider> restore(
        List<LlmProvider> stored,
        List<LlmProvider> deployed,
        Function<LlmProvider.Managed, @Nullable Provider> inventory,
        Function<String, @Nullable Provider> inventoryBySlug
    ) {
        var byRoutingName = byRoutingName(deployed);
        // With no deployed Inline entries there is nothing to rebuild from, so the stored list is
        // returned as is, not emptied.
        if (byRoutingName.isEmpty()) {
            return stored;
        }
        var restored = new ArrayList<LlmProvider>();
        // Collects the deployed entries already claimed by a stored entry, compared with the
        // Inline type's equals. The second pass uses it to append only the deployed entries nobody
        // routes to.
        var routedTo = new HashSet<LlmProvider.Inline>();
        // Stored entries without a deployed counterpart are not added, so restore drops them from
        // the result.
        for (var provider : stored) {
            var live = liveEndpointOf(provider, byRoutingName, inventory);
            if (live != null) {
                routedTo.add(live);
                restored.add(withDeployedSettings(provider, live, inventory));
            }
        }
        // Runs in the map's insertion order, which is the deployed order, so appended entries
        // follow the node's order after the stored ones.
        byRoutingName.forEach((routingName, live) -> {
            if (!routedTo.contains(live)) {
                // The routing name doubles as an inventory slug. If no inventory provider has that
                // slug, the deployed Inline is added unchanged.
                var inventoryProvider = inventoryBySlug.apply(routingName);
                restored.add(inventoryProvider == null ? live : asManaged(live, inventoryProvider));
            }
        });
        // The result is an unmodifiable copy.
        return List.copyOf(restored);
    }

    /**
     * Keys each deployed Inline by its routing name, which is its entity id or, when the id is
     * blank, its name. Non-Inline entries are ignored. On duplicate keys the first entry wins.
     * LinkedHashMap keeps the deployed order.
     */
    private static Map<String, LlmProvider.Inline> byRoutingName(List<LlmProvider> deployed) {
        return deployed
            .stream()
            .filter(LlmProvider.Inline.class::isInstance)
            .map(LlmProvider.Inline.class::cast)
            .collect(
                Collectors.toMap(
                    LlmProviderRoutingName::of,
                    Function.identity(),
                    (first, inline) -> first,
                    LinkedHashMap::new
                )
            );
    }

    /**
     * Finds the deployed Inline that this stored entry routes to, or returns null. Inline entries
     * try their candidate ids in order and take the first hit. Catalog entries look up their
     * catalog source id as a string. Managed entries look up their inventory provider's slug, and
     * get null when the inventory has no such provider.
     */
    private static LlmProvider.@Nullable Inline liveEndpointOf(
        LlmProvider provider,
        Map<String, LlmProvider.Inline> byRoutingName,
        Function<LlmProvider.Managed, @Nullable Provider> inventory
    ) {
        return switch (provider) {
            case LlmProvider.Inline inlineProvider -> LlmProviderRoutingName
                .candidatesOf(inlineProvider)
                .stream()
                .map(byRoutingName::get)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
            case LlmProvider.Catalog catalog -> byRoutingName.get(LlmProviderRoutingName.of(catalog));
            case LlmProvider.Managed managed -> {
                var inventoryProvider = inventory.apply(managed);
                yield inventoryProvider == null
                    ? null
                    : byRoutingName.get(LlmProviderRoutingName.of(inventoryProvider));
            }
        };
    }

    private static LlmProvider withDeployedSettings(
        LlmProvider stored,
        LlmProvider.Inline live,
        Function<LlmProvider.Managed, @Nullable Provider> inventory
    ) {
        // Managed entries call inventory again here. A live match for a Managed entry exists only
        // when liveEndpointOf got a non-null provider from the same function, and deployedModels
        // reads that provider.
        return stored instanceof LlmProvider.Managed managed
            ? withDeployedSettings(managed, live, inventory.apply(managed))
            : withDeployedSettings(stored, live);
    }

    /**
     * Converts a deployed Inline into a Managed entry pointing at the inventory provider. Each
     * deployed model is matched to the first inventory model whose connection model id equals the
     * deployed name exactly, or whose name equals it ignoring case. An alias equal to the
     * inventory model's name is dropped unless the deployed name is exactly that name. Deployed
     * models with no match are left out.
     */
    private static LlmProvider asManaged(LlmProvider.Inline live, Provider inventoryProvider) {
        var models = new ArrayList<LlmProvider.Managed.Model>();
        for (var deployedModel : live.models()) {
            inventoryProvider
                .models()
                .stream()
                .filter(candidate ->
                    inventoryProvider
                        .connection()
                        .modelIdOf(candidate.upstreamName())
                        .equals(deployedModel.name()) ||
                    candidate.name().equalsIgnoreCase(deployedModel.name())
                )
                .findFirst()
                .ifPresent(inventoryModel ->
                    models.add(
                        new LlmProvider.Managed.Model(
                            inventoryModel.name(),
                            deployedModel
                                .aliases()
                                .stream()
                                .filter(alias ->
                                    !alias.equalsIgnoreCase(inventoryModel.name()) ||
                                    deployedModel.name().equals(inventoryModel.name())
                                )
                                .toList(),
                            deployedModel.parametersOverride()
                        )
                    )
                );
        }
        // If no deployed model matched the inventory, the deployed Inline is kept rather than
        // producing a Managed entry with no models.
        return models.isEmpty()
            ? live
            : new LlmProvider.Managed(inventoryProvider.id(), models, live.governance());
    }

    private static LlmProvider withDeployedSettings(LlmProvider stored, LlmProvider.Inline live) {
        return switch (stored) {
            // The stored name is kept and every other field comes from the deployed entry. The
            // entity id becomes the deployed routing name unless that equals the stored name.
            // Example: stored name "My GPT" with no id, deployed id "llm-my-gpt", gives entity id
            // "llm-my-gpt".
            case LlmProvider.Inline inline -> new LlmProvider.Inline(
                LlmProviderRoutingName.of(live).equals(inline.name()) ? inline.entityId()
                    : LlmProviderRoutingName.of(live),
                inline.name(),
                live.provider(),
                live.target(),
                live.authentication(),
                live.models(),
                live.governance(),
                live.providerConfiguration()
            );
            // Keeps the catalog source id and models, takes governance from the deployed entry,
            // and merges the deployed secret into the stored credentials.
            case LlmProvider.Catalog catalog -> new LlmProvider.Catalog(
                catalog.catalogSourceId(),
                withDeployedSecret(catalog.credentials(), live.authentication()),
                catalog.models(),
                live.governance()
            );
            // Managed entries pass through unchanged here, because they are rebuilt by the
            // overload that takes the inventory provider.
            case LlmProvider.Managed managed -> managed;
        };
    }

    private static LlmProvider.Managed withDeployedSettings(
        LlmProvider.Managed managed,
        LlmProvider.Inline live,
        Provider inventoryProvider
    ) {
        return new LlmProvider.Managed(
            managed.providerId(),
            deployedModels(managed.models(), live.models(), inventoryProvider),
            live.governance()
        );
    }

    /**
     * Updates each stored model from the deployed models. The deployed model is looked up first by
     * the upstream id equal to its exact name, then by an alias equal to the model name ignoring
     * case, then by its name equal to the model name ignoring case. The stored model name is kept,
     * and the aliases and parameter override come from the deployed model.
     */
    private static List<LlmProvider.Managed.Model> deployedModels(
        List<LlmProvider.Managed.Model> stored,
        List<LlmModel> deployed,
        Provider inventoryProvider
    ) {
        var kept = new ArrayList<LlmProvider.Managed.Model>();
        for (var model : stored) {
            var inventoryModel = inventoryProvider
                .models()
                .stream()
                .filter(candidate -> candidate.name().equalsIgnoreCase(model.name()))
                .findFirst();
            // The inventory model's spelling of the name wins when one matches ignoring case.
            // Without a match, the upstream id falls back to this name.
            var name = inventoryModel.map(ProviderModel::name).orElse(model.name());
            var upstream = inventoryModel
                .map(found -> inventoryProvider.connection().modelIdOf(found.upstreamName()))
                .orElse(name);
            var live = deployed
                .stream()
                .filter(candidate -> candidate.name().equals(upstream))
                .findFirst()
                .or(() ->
                    deployed.stream().filter(candidate -> containsIgnoreCase(candidate.aliases(), name)).findFirst()
                )
                .or(() -> deployed.stream().filter(candidate -> candidate.name().equalsIgnoreCase(name)).findFirst());
            if (live.isPresent()) {
                // When the match went through another name, an alias equal to the model name is
                // dropped. Example: name "gpt-4o" found via deployed model "x" with aliases
                // ["gpt-4o","fast"] keeps ["fast"]. Names containing ":" keep all aliases.
                var addedByResolution = !live.get().name().equals(name) && !name.contains(":");
                kept.add(
                    new LlmProvider.Managed.Model(
                        model.name(),
                        live
                            .get()
                            .aliases()
                            .stream()
                            .filter(alias -> !addedByResolution || !alias.equalsIgnoreCase(name))
                            .toList(),
                        live.get().parametersOverride()
                    )
                );
            } else if (model.name().contains(":")) {
                // A stored model with no deployed match survives only when its name contains ":";
                // any other unmatched model is dropped.
                kept.add(model);
            }
        }
        // If every model was dropped, the stored models are returned unchanged, so the entry never
        // ends up with no models.
        return kept.isEmpty() ? stored : List.copyOf(kept);
    }

    private static boolean containsIgnoreCase(List<String> values, String candidate) {
        return values.stream().anyMatch(value -> value.equalsIgnoreCase(candidate));
    }

    /**
     * Copies the stored credentials in order. When the deployed auth has both a credential field
     * and a secret, the secret is written under that field, replacing any stored value.
     */
    private static Map<String, String> withDeployedSecret(Map<String, String> credentials, LlmProviderAuth deployed) {
        var merged = new LinkedHashMap<>(credentials);
        deployed
            .credentialField()
            .ifPresent(field -> deployed.secret().ifPresent(secret -> merged.put(field, secret)));
        return merged;
    }
}
