package com.mineza.gamma.module.edge.core.port.service_provider;

import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;

/**
 * Pushes a configuration to the runtime; the save use case calls it before persisting.
 */
public interface EdgeDeploymentPort {
    /**
     * Déploie la configuration edge d'un environnement.
     */
    void deploy(String orgId, String envId, String userId, EdgeConfiguration config);
}
