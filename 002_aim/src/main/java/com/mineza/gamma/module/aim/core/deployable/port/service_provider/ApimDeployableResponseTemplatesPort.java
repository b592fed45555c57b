package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplates;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/** APIM adapter for the deployable's custom response templates. */
public interface ApimDeployableResponseTemplatesPort {

  /** Reads the custom response templates. */
  DeployableResponseTemplates read(String apiId, ExecutionContext e);

  /** Replaces the custom response templates and returns the result. */
  DeployableResponseTemplates replace(
      String apiId, List<DeployableResponseTemplate> templates, ExecutionContext e, String userId);
}
