package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicatedApi;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Duplicates a deployable into a new API. */
public interface DeployableApimDuplicatorPort {
  /**
   * Copies sourceApiId into a new API served on contextPath. version may be null;
   * filteredFieldNames names the fields left out of the copy.
   */
  DuplicatedApi duplicate(
      String sourceApiId,
      String contextPath,
      @Nullable String version,
      List<String> filteredFieldNames,
      ExecutionContext e);
}
