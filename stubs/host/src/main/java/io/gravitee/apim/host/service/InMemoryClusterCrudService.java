// Stand-in for the host's cluster store: keeps the registered Kafka clusters in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.cluster.crud_service.ClusterCrudService;
import io.gravitee.apim.core.cluster.model.Cluster;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryClusterCrudService implements ClusterCrudService {

    private final Map<String, Cluster> clusters = new ConcurrentHashMap<>();

    public Cluster create(Cluster cluster) {
        clusters.put(cluster.getId(), cluster);
        return cluster;
    }

    @Override
    public Cluster findByIdAndEnvironmentId(String id, String environmentId) {
        Cluster cluster = clusters.get(id);
        if (cluster == null || !cluster.getEnvironmentId().equals(environmentId)) {
            throw new NotFoundDomainException("Cluster [" + id + "] not found", id);
        }
        return cluster;
    }
}
