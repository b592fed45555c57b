package com.mineza.gamma.module.aim.core.provider.port.service_provider;

import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderPropagation;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the data consumers hold about a provider in step with the provider.
 */
public interface ProviderChangePropagationPort {

    /**
     * Propagates the provider's display identity ({@code name}, {@code slug}) to its consumers
     * in the environment.
     */
    ProviderPropagation propagate(String organizationId, String environmentId, UUID providerId,
            String name, String slug);

    /**
     * Propagates the given deleted provider models to the consumers.
     */
    ProviderPropagation propagateModels(String organizationId, String environmentId, UUID providerId,
            Set<String> deletedModelIds, String userId);

    /**
     * Names of the proxies that already route the given service type through another provider;
     * empty when no such proxy exists.
     */
    List<String> proxiesRoutingAnotherProviderAs(String environmentId, UUID providerId, String serviceType);

    /**
     * Why the provider cannot be used, or empty when it can.
     */
    Optional<String> unusableReason(Provider provider);
}
