// Stand-in for the host's type: reads the installed policy plugins.
package io.gravitee.apim.core.plugin.crud_service;

import io.gravitee.apim.core.plugin.model.PolicyPlugin;
import java.util.Optional;

public interface PolicyPluginCrudService {
    Optional<PolicyPlugin> get(String policyId);
}
