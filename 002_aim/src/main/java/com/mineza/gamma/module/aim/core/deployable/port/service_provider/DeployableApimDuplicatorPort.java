package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.DuplicatedApi;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Duplicates a deployable into a new API. */
public interface DeployableApimDuplicatorPort {
  /**
   * Copies sourceApiId into a new API named targetName. targetPathPrefix may be null; methodNames
   * selects what is copied.
   */
  DuplicatedApi duplicate(
      String sourceApiId,
      String targetName,
      @Nullable String targetPathPrefix,
      List<String> methodNames,
      ExecutionContext e);
}
