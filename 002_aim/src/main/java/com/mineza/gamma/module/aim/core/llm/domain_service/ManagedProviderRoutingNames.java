/*
 * Builds lookups for one environment that map managed provider references to providers or to their
 * routing names. Repository results are memoized per provider id inside each returned function, so
 * a provider referenced many times is fetched once. forEnvironment layers the routing name on top
 * of the inventoryIn lookup. Each call to either method starts a fresh cache.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.DomainService;

import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The routing name a managed provider answers to, sought in the inventory of the environment the reference is evaluated in and
 * cached by provider.
 */
@DomainService
@RequiredArgsConstructor
public class ManagedProviderRoutingNames {

    private final ProviderRepository providerRepository;

    public Function<LlmProvider.Managed, @Nullable String> forEnvironment(String environmentId) {
        var inventory = inventoryIn(environmentId);
        return managed -> {
            var provider = inventory.apply(managed);
            // Yields null when the environment has no provider with that id.
            return provider == null ? null : LlmProviderRoutingName.of(provider);
        };
    }

    public Function<LlmProvider.Managed, @Nullable Provider> inventoryIn(String environmentId) {
        // Results are cached as Optional, so a missing id is also queried only once per returned
        // function.
        var providers = new HashMap<UUID, Optional<Provider>>();
        return managed -> providers.computeIfAbsent(managed.providerId(), id -> providerRepository.findById(environmentId, id)).orElse(null);
    }
}
