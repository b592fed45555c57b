package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplates;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableResponseTemplatesPort;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.UpdateApiDomainService;
import io.gravitee.apim.core.api.exception.ApiNotFoundException;
import io.gravitee.apim.core.api.model.Api;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** The response templates of an API, kept in its v4 definition. */
@Component
@RequiredArgsConstructor
public class ApimDeployableResponseTemplatesAdapter implements ApimDeployableResponseTemplatesPort {

    private final ApiCrudService apiCrudService;
    private final UpdateApiDomainService updateApiDomainService;

    @Override
    public DeployableResponseTemplates read(String apiId, ExecutionContext executionContext) {
        Api api = apiOf(apiId, executionContext);
        return new DeployableResponseTemplates(api.getType(), ResponseTemplateDefinitionMapper.toRows(definitionOf(api).getResponseTemplates()));
    }

    @Override
    public DeployableResponseTemplates replace(String apiId, List<DeployableResponseTemplate> templates, ExecutionContext executionContext, String userId) {
        Api api = apiOf(apiId, executionContext);
        definitionOf(api).setResponseTemplates(ResponseTemplateDefinitionMapper.toDefinition(templates));
        Api updated = updateApiDomainService.updateV4(api, AuditInfoFactory.of(executionContext, userId));
        return new DeployableResponseTemplates(updated.getType(), ResponseTemplateDefinitionMapper.toRows(definitionOf(updated).getResponseTemplates()));
    }

    private Api apiOf(String apiId, ExecutionContext executionContext) {
        Api api = apiCrudService.get(apiId);
        if (!api.belongsToEnvironment(executionContext.getEnvironmentId())) {
            throw new ApiNotFoundException(apiId);
        }
        return api;
    }

    private static io.gravitee.definition.model.v4.Api definitionOf(Api api) {
        if (api.getApiDefinitionValue() instanceof io.gravitee.definition.model.v4.Api definition) {
            return definition;
        }
        throw new IllegalStateException("API " + api.getId() + " has no v4 definition");
    }
}
