// Stand-in for the host's type: reads one resource plugin and, on request, its configuration schema.
package io.gravitee.apim.core.plugin.use_case;

import io.gravitee.apim.core.plugin.model.ResourcePlugin;

public interface GetResourcePluginUseCase {
    /** @throws io.gravitee.apim.core.exception.NotFoundDomainException when the plugin is not installed */
    Output execute(Input input);

    record Input(String organizationId, String pluginId, boolean withSchema) {}

    record Output(ResourcePlugin plugin, String schema) {}
}
