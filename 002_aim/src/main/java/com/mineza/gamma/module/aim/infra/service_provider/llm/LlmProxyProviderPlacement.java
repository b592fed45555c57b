package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition.ResolvedProvider;
import com.mineza.gamma.module.aim.infra.adapter.llm.LlmProxyAdapter;

import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Places each resolved provider endpoint onto the endpoint group it belongs to (reusing a kept
 * provider's existing endpoint) and carries every endpoint no provider claims over unchanged, so
 * other endpoints are never dropped. The first group always ends up holding at least one endpoint.
 */
@AllArgsConstructor
class LlmProxyProviderPlacement {

    /**
     * Builds new endpoints and groups, and rewrites existing endpoints from a provider.
     */
    private final LlmProxyApiDefinitionBuilder builder;
    /**
     * Used to tell whether an unclaimed endpoint reads as an Aim provider.
     */
    private final ObjectMapper objectMapper;

    /**
     * Places each provider onto the group holding a deployed endpoint of the same name, and an
     * endpoint no provider claims stays in its own group. A provider with no deployed home falls
     * back to the first group. Groups other than the first that end up empty and were not empty on
     * arrival are dropped. Without groups, a single new group is built from the providers.
     */
    List<EndpointGroup> place(
        @Nullable List<EndpointGroup> groups,
        List<ResolvedProvider> providers,
        String entityId
    ) {
        // With no groups there is nothing to merge into, so every provider goes into one freshly
        // built group.
        if (groups == null || groups.isEmpty()) {
            return List.of(builder.buildEndpointGroup(providers, entityId));
        }
        EndpointGroup first = groups.getFirst();
        // The first deployed endpoint of each name, and the group holding it.
        HashMap<String, Endpoint> deployed = new HashMap<>();
        HashMap<String, EndpointGroup> homes = new HashMap<>();
        for (EndpointGroup group : groups) {
            for (Endpoint endpoint : endpointsOf(group)) {
                // Only the first endpoint of a given name counts. A later duplicate neither moves
                // the provider's home nor gets reused, and endpoints without a name are never
                // homes.
                if (endpoint.getName() != null && deployed.putIfAbsent(endpoint.getName(), endpoint) == null) {
                    homes.put(endpoint.getName(), group);
                }
            }
        }
        Set<String> claimed = providers.stream().map(ResolvedProvider::entityId).collect(Collectors.toSet());
        // Keyed by identity so two groups that compare equal still keep separate provider lists.
        IdentityHashMap<EndpointGroup, List<ResolvedProvider>> placed = new IdentityHashMap<>();
        providers.forEach(
            provider ->
                placed
                    .computeIfAbsent(homes.getOrDefault(provider.entityId(), first), group -> new ArrayList<>())
                    .add(provider)
        );
        // Endpoints no provider claims stay in their own group.
        IdentityHashMap<EndpointGroup, List<Endpoint>> unread = new IdentityHashMap<>();
        // An unclaimed endpoint that reads as an Aim provider is left out here, so it is dropped
        // from the result.
        groups.forEach(group -> unread.put(group, unreadEndpoints(group, claimed)));
        if (!placed.containsKey(first) && unread.get(first).isEmpty()) {
            // The first group would be left empty: move the first provider there.
            providers
                .stream()
                .findFirst()
                .ifPresent(moved -> {
                    // Reaching this point means the first provider has a home other than the first
                    // group, so that home's list exists. Emptying it can lead to that group being
                    // dropped below.
                    placed.get(homes.get(moved.entityId())).remove(moved);
                    placed.put(first, new ArrayList<>(List.of(moved)));
                });
        }
        ArrayList<EndpointGroup> result = new ArrayList<>(groups.size());
        for (EndpointGroup group : groups) {
            List<Endpoint> endpoints = Stream
                .concat(
                    placed
                        .getOrDefault(group, List.of())
                        .stream()
                        .map(provider -> {
                            Endpoint existing = deployed.get(provider.entityId());
                            // Reuse a kept provider's existing endpoint, rewriting it from the provider.
                            return existing == null
                                ? builder.buildEndpoint(provider)
                                : builder.rewriteEndpoint(existing, provider);
                        }),
                    unread.get(group).stream()
                )
                .toList();
            // A non-first group left without endpoints is kept only if it was already empty on
            // arrival.
            if (group != first && endpoints.isEmpty()) {
                if (endpointsOf(group).isEmpty()) {
                    result.add(group);
                }
                continue;
            }
            // The incoming group objects are updated in place and returned, not copied.
            group.setEndpoints(endpoints);
            result.add(group);
        }
        return result;
    }

    /** The group's endpoints that no provider claims and that do not read as an Aim provider. */
    private List<Endpoint> unreadEndpoints(EndpointGroup group, Set<String> claimed) {
        return endpointsOf(group)
            .stream()
            .filter(endpoint -> !claimed.contains(endpoint.getName()) && !LlmProxyAdapter.readsAsProvider(endpoint, objectMapper))
            .toList();
    }

    static List<Endpoint> endpointsOf(EndpointGroup group) {
        return group.getEndpoints() == null ? List.of() : group.getEndpoints();
    }
}
