package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSort;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSource;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableMetadataCommand;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * APIM adapter for deployable metadata. The APIM {@link ExecutionContext} is passed per call.
 */
public interface ApimDeployableMetadataPort {

  /** Lists a deployable's metadata, optionally filtered and sorted. */
  List<DeployableMetadata> getMetadata(
      String apiId,
      @Nullable DeployableMetadataSource source,
      @Nullable DeployableMetadataSort sort,
      ExecutionContext e,
      String userId);

  /** Creates metadata. */
  DeployableMetadata createMetadata(
      String apiId, CreateDeployableMetadataCommand command, ExecutionContext e, String userId);

  /** Updates metadata. */
  DeployableMetadata updateMetadata(
      String apiId, UpdateDeployableMetadataCommand command, ExecutionContext e, String userId);

  /** Deletes metadata. */
  void deleteMetadata(String apiId, String key, ExecutionContext e, String userId);
}
