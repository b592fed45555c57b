package com.mineza.gamma.module.aim.core.provider.port.repository;

import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Persistence port for Providers. All access is scoped to an environment.
 */
public interface ProviderRepository {
    /** Insert or update the provider, returning the persisted result. */
    Provider save(Provider provider);

    /** The provider, if it exists in the environment. */
    Optional<Provider> findById(String environmentId, UUID providerId);

    /** Exact-slug lookup, environment-scoped, without a visibility filter. */
    Optional<Provider> findBySlug(String environmentId, String slug);

    /** Finds the Providers in the environment visible to the viewer, optionally name-filtered. */
    Page findByEnvironment(String environmentId, ProviderViewer viewer, @Nullable String query,
            int page, int perPage);

    /**
     * Whether any Provider in the environment binds the given Auth Profile, regardless of
     * visibility.
     */
    boolean existsByAuthProfileId(String environmentId, UUID authProfileId);

    /**
     * Every Provider in the environment that binds the given Auth Profile, regardless of
     * visibility.
     */
    List<Provider> findByAuthProfileId(String environmentId, UUID authProfileId);

    /** All Providers in the environment visible to the viewer, not paginated. */
    List<Provider> findAllByEnvironment(String environmentId, ProviderViewer viewer);

    /**
     * No viewer is taken, so neither visibility nor in-use checks happen here.
     * DeleteProviderUseCase loads the provider with a visibility filter and runs the consumer
     * guard before calling this, then audits the provider it loaded.
     */
    void deleteById(String environmentId, UUID providerId);

    /** One page of Providers and the total visible match count. */
    record Page(List<Provider> content, long totalElements) {}
}
