package com.mineza.gamma.module.edge.core.port.repository;

import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;

import java.util.Optional;

/**
 * Storage port keyed by environment id; an empty Optional means nothing is stored for it.
 */
public interface EdgeConfigurationRepository {
    /**
     * Récupère la configuration courante d'un environnement.
     */
    Optional<EdgeConfiguration> findByEnv(String envId);

    /**
     * Persiste la configuration d'un environnement (état courant).
     */
    EdgeConfiguration save(String envId, EdgeConfiguration config);
}
