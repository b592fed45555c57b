// Stand-in for the host's resource plugin registry: the plugins installed on the host server, with their schemas, in memory.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.plugin.model.ResourcePlugin;
import io.gravitee.apim.core.plugin.use_case.GetResourcePluginsUseCase;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

/** No plugin is installed at start; {@link #install} adds one for every organization. */
@Component
public class InMemoryGetResourcePluginsUseCase implements GetResourcePluginsUseCase {

    private final Map<String, ResourcePlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, String> schemas = new ConcurrentHashMap<>();

    @Override
    public Output getResourcesByOrganization(Input input) {
        return new Output(Set.copyOf(plugins.values()));
    }

    public void install(ResourcePlugin plugin, String schema) {
        plugins.put(plugin.getId(), plugin);
        schemas.put(plugin.getId(), schema);
    }

    Optional<ResourcePlugin> find(String pluginId) {
        return Optional.ofNullable(plugins.get(pluginId));
    }

    String schemaOf(String pluginId) {
        return schemas.get(pluginId);
    }
}
