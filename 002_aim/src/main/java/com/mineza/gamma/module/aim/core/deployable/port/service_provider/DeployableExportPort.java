package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Exports a deployable, less the excluded additional data, into a {@link GammaExportFile}. */
public interface DeployableExportPort {
  /**
   * Builds the export file for apiId without the additional data named in excludeAdditionalData.
   * gammaBlock may be null and is typed loosely as Object.
   */
  GammaExportFile export(
      String apiId,
      @Nullable Object gammaBlock,
      Set<String> excludeAdditionalData,
      ExecutionContext e,
      String userId);
}
