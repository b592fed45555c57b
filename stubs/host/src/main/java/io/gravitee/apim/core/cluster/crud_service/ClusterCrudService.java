// Stand-in for the host's type: reads the Kafka clusters registered in an environment.
package io.gravitee.apim.core.cluster.crud_service;

import io.gravitee.apim.core.cluster.model.Cluster;

public interface ClusterCrudService {
    /** Throws a not-found exception when the environment has no such cluster. */
    Cluster findByIdAndEnvironmentId(String id, String environmentId);
}
