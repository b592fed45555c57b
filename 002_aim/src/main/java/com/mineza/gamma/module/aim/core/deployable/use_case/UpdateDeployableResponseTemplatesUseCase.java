/*
 * Replaces an API's response templates after checking them against what is stored. The stored
 * templates are read first because both the API type check and the validator need that state.
 * replace is called only after both checks pass, so a rejected type or an invalid template stops
 * the call before anything is written. The result comes from the port's replace output, not from
 * the input.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableResponseTemplateSupport;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableResponseTemplatesValidator;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplates;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableResponseTemplatesPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

@UseCase
public class UpdateDeployableResponseTemplatesUseCase {

    private final ApimDeployableResponseTemplatesPort apimDeployableResponseTemplatesPort;
    private final DeployableResponseTemplateSupport deployableResponseTemplateSupport;
    private final DeployableResponseTemplatesValidator deployableResponseTemplatesValidator;

    public UpdateDeployableResponseTemplatesUseCase(
        ApimDeployableResponseTemplatesPort apimDeployableResponseTemplatesPort,
        DeployableResponseTemplateSupport deployableResponseTemplateSupport,
        DeployableResponseTemplatesValidator deployableResponseTemplatesValidator
    ) {
        this.apimDeployableResponseTemplatesPort = apimDeployableResponseTemplatesPort;
        this.deployableResponseTemplateSupport = deployableResponseTemplateSupport;
        this.deployableResponseTemplatesValidator = deployableResponseTemplatesValidator;
    }

    public Output execute(Input input) {
        // The stored record supplies the apiType for the support check and the current templates
        // that the validator compares the new ones against.
        DeployableResponseTemplates stored = apimDeployableResponseTemplatesPort.read(input.apiId(), input.executionContext());

        // The API type is checked before the templates are validated
        deployableResponseTemplateSupport.requireSupported(stored.apiType());
        deployableResponseTemplatesValidator.validate(input.templates(), stored.templates());

        DeployableResponseTemplates replaced = apimDeployableResponseTemplatesPort.replace(
            input.apiId(),
            input.templates(),
            input.executionContext(),
            input.userId()
        );

        // Callers get the templates that the replace call returned, so whatever the port stored is
        // what they see.
        return new Output(replaced.templates());
    }

    public record Input(String apiId, List<DeployableResponseTemplate> templates, ExecutionContext executionContext, String userId) {}

    public record Output(List<DeployableResponseTemplate> templates) {}
}
