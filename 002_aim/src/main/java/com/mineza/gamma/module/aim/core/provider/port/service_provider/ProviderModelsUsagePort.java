package com.mineza.gamma.module.aim.core.provider.port.service_provider;

import java.util.List;
import java.util.UUID;

/**
 * The "who uses this Provider's models?" question, used by the delete guard to refuse removing
 * a provider still in use.
 */
@FunctionalInterface
public interface ProviderModelsUsagePort {

    /** Names of the consumers still using the provider's models; empty when none. */
    List<String> consumerNamesOf(String environmentId, UUID providerId);

    /**
     * Whether any consumer still uses the provider, derived from {@link #consumerNamesOf}.
     */
    default boolean isConsumed(String environmentId, UUID providerId) {
        // Builds the whole name list only to test emptiness, so its cost equals consumerNamesOf.
        return !consumerNamesOf(environmentId, providerId).isEmpty();
    }
}
