package com.mineza.gamma.module.aim.core.provider.port.service_provider;

import com.mineza.gamma.module.aim.core.model.model.Pricing;
import com.mineza.gamma.module.aim.core.provider.model.RegistryModelRef;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The published model catalogue, consulted for the pricing and summary of a provider's models.
 */
public interface ModelCatalogFallbackPort {

    /**
     * The published model matching {@code targetUri} and {@code modelName}, or empty when none
     * is published.
     */
    Optional<Published> lookup(String targetUri, String modelName);

    /** The published model a registry reference points to, or empty when none is published. */
    Optional<Published> lookup(RegistryModelRef ref);

    /** A published model: its pricing and documentation summary, each possibly absent. */
    record Published(@Nullable Pricing pricing, @Nullable String summary) {}
}
