// Stand-in for the host's resource plugin lookup: reads the plugins installed in the in-memory registry.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.plugin.use_case.GetResourcePluginUseCase;
import org.springframework.stereotype.Component;

@Component
public class InMemoryGetResourcePluginUseCase implements GetResourcePluginUseCase {

    private final InMemoryGetResourcePluginsUseCase registry;

    public InMemoryGetResourcePluginUseCase(InMemoryGetResourcePluginsUseCase registry) {
        this.registry = registry;
    }

    @Override
    public Output execute(Input input) {
        var plugin = registry
            .find(input.pluginId())
            .orElseThrow(() -> new NotFoundDomainException("Resource plugin [" + input.pluginId() + "] not found", input.pluginId()));
        return new Output(plugin, input.withSchema() ? registry.schemaOf(input.pluginId()) : null);
    }
}
