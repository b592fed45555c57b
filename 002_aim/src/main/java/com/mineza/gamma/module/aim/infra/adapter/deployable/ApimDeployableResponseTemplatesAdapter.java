/*
 * Reads and replaces an API's response templates, converting between the definition held on the
 * API and domain rows with ResponseTemplateDefinitionMapper. replace loads the current API, builds
 * an update entity from it, sets the new templates and saves it as the given user. Both methods
 * return what the API holds after the call, paired with the API's type.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplates;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableResponseTemplatesPort;
import com.mineza.gamma.module.aim.infra.service_provider.llm.ApimLlmProxyWriter;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.UpdateApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiService;
import java.util.List;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/** The response templates held in the API's definition, read and replaced through the platform's API services. */
@Component
@RequiredArgsConstructor
public class ApimDeployableResponseTemplatesAdapter implements ApimDeployableResponseTemplatesPort {

    private final ApiSearchService apiSearchService;
    private final ApiService apiService;

    @Override
    public DeployableResponseTemplates read(String apiId, ExecutionContext executionContext) {
        return toTemplates(apiSearchService.findById(executionContext, apiId));
    }

    @Override
    public DeployableResponseTemplates replace(String apiId, List<DeployableResponseTemplate> templates, ExecutionContext executionContext, String userId) {
        UpdateApiEntity update = ApimLlmProxyWriter.buildUpdateApiEntity(apiSearchService.findById(executionContext, apiId));
        // The whole template set is replaced, not merged with the existing one.
        update.setResponseTemplates(ResponseTemplateDefinitionMapper.toDefinition(templates));
        // The result is read back from the entity the update returns, not from the templates
        // passed in.
        return toTemplates(apiService.update(executionContext, apiId, update, userId));
    }

    private static DeployableResponseTemplates toTemplates(ApiEntity api) {
        return new DeployableResponseTemplates(api.getType(), ResponseTemplateDefinitionMapper.toRows(api.getResponseTemplates()));
    }
}
