package com.mineza.gamma.module.aim.core.provider.port.service_provider;

import com.mineza.gamma.module.aim.core.provider.model.ProviderConsumer;
import com.mineza.gamma.module.aim.core.provider.model.ProviderDeployedConsumer;

import java.util.List;
import java.util.UUID;

/**
 * The "who uses this Provider?" question.
 */
public interface ProviderConsumersPort {

    /** The consumers of the provider. */
    List<ProviderConsumer> consumersOf(String environmentId, UUID providerId);

    /**
     * The consumers of the provider that are only deployed; none by default.
     */
    default List<ProviderDeployedConsumer> deployedOnlyConsumersOf(String environmentId, UUID providerId) {
        // The empty default keeps implementations without deployed-only tracking valid. The
        // consumers use case returns the list unchanged.
        return List.of();
    }
}
