// Stand-in for the host's type: lists the resource plugins an organization may use.
package io.gravitee.apim.core.plugin.use_case;

import io.gravitee.apim.core.plugin.model.ResourcePlugin;
import java.util.Set;

public interface GetResourcePluginsUseCase {
    Output getResourcesByOrganization(Input input);

    record Input(String organizationId) {}

    record Output(Set<ResourcePlugin> plugins) {}
}
