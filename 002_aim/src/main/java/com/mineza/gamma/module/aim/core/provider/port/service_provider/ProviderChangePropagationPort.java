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
     * Propagates the provider to its consumers in the environment, which know it under
     * {@code deployedSlug}.
     */
    ProviderPropagation propagate(String organizationId, String environmentId, UUID providerId,
            String deployedSlug, String userId);

    /**
     * Propagates the given provider models, by name, to the consumers serving them.
     */
    ProviderPropagation propagateModels(String organizationId, String environmentId, UUID providerId,
            Set<String> modelNames, String userId);

    /**
     * Names of the proxies that already route another provider under the given slug; empty when
     * no such proxy exists.
     */
    List<String> proxiesRoutingAnotherProviderAs(String environmentId, UUID providerId, String slug);

    /**
     * Why the provider cannot be used, or empty when it can.
     */
    Optional<String> unusableReason(Provider provider);
}
