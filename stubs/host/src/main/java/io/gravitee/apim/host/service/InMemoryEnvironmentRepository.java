// Stand-in for the host's environment store: environments kept in memory; the DEFAULT environment of the DEFAULT organization exists from the start.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.api.EnvironmentRepository;
import io.gravitee.repository.management.model.Environment;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryEnvironmentRepository implements EnvironmentRepository {

    private final Map<String, Environment> environments = new ConcurrentHashMap<>(Map.of("DEFAULT", new Environment("DEFAULT", "DEFAULT")));

    @Override
    public Set<Environment> findAll() {
        return Set.copyOf(environments.values());
    }

    @Override
    public Optional<Environment> findById(String id) {
        return Optional.ofNullable(environments.get(id));
    }

    /** Adds or replaces an environment (the host creates them from its console). */
    public Environment save(Environment environment) {
        environments.put(environment.getId(), environment);
        return environment;
    }
}
