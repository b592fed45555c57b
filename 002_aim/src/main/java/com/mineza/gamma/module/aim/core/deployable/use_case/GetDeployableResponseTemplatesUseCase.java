package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableResponseTemplateSupport;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplates;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableResponseTemplatesPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Use case getting the response templates of a deployable.
 * Aborts if the deployable type is not supported.
 */
@UseCase
public class GetDeployableResponseTemplatesUseCase {

    private final ApimDeployableResponseTemplatesPort apimDeployableResponseTemplatesPort;

    private final DeployableResponseTemplateSupport deployableResponseTemplateSupport;

    public GetDeployableResponseTemplatesUseCase(
        ApimDeployableResponseTemplatesPort apimDeployableResponseTemplatesPort,
        DeployableResponseTemplateSupport deployableResponseTemplateSupport
    ) {
        this.apimDeployableResponseTemplatesPort = apimDeployableResponseTemplatesPort;
        this.deployableResponseTemplateSupport = deployableResponseTemplateSupport;
    }

    /**
     * Input for getting response templates.
     */
    public record Input(String apiId, ExecutionContext executionContext) {}

    /**
     * Output for getting response templates.
     */
    public record Output(List<DeployableResponseTemplate> templates) {}

    /**
     * Performs the actual fetching of response templates.
     *
     * @param input the adapted input provided by the API
     * @return the response templates
     */
    public Output execute(Input input) {
        // The stored record carries the api type along with the templates, so support is checked
        // against what is actually stored.
        DeployableResponseTemplates stored = apimDeployableResponseTemplatesPort.read(input.apiId(), input.executionContext());
        // This check runs before the templates are handed out. For an unsupported type, execution
        // stops here and no templates are returned.
        deployableResponseTemplateSupport.requireSupported(stored.apiType());
        return new Output(stored.templates());
    }
}
