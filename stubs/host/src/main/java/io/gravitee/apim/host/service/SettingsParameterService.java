// Stand-in for the host's parameters service: the values come from the host settings (Spring properties named by the key).
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.model.parameters.Key;
import io.gravitee.rest.api.model.parameters.ParameterReferenceType;
import io.gravitee.rest.api.service.ParameterService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/** A value set for one environment ({@code <key>.<environmentId>}) wins over the value for all ({@code <key>}). */
@Component
public class SettingsParameterService implements ParameterService {

    private final Environment environment;

    public SettingsParameterService(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String find(ExecutionContext executionContext, Key key, ParameterReferenceType referenceType) {
        String referenceId = referenceType == ParameterReferenceType.ENVIRONMENT
            ? executionContext.getEnvironmentId()
            : executionContext.getOrganizationId();
        return environment.getProperty(key.key() + "." + referenceId, environment.getProperty(key.key()));
    }
}
