package com.mineza.gamma.module.aim.core.deployable.port.repository;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;

import java.util.List;
import java.util.Optional;

/** Persistence port for the dynamic-property provider configuration of a deployable API. */
public interface DynamicPropertyProviderConfigRepository {
  /**
   * Empty when no configuration is stored for apiId.
   */
  Optional<DynamicPropertyProviderConfig> findByApiId(String apiId);

  /** Persists {@code config} for {@code apiId} and returns the stored configuration. */
  DynamicPropertyProviderConfig save(String apiId, DynamicPropertyProviderConfig config);

  /** Lists every API that has an enabled dynamic-property provider configured. */
  List<ApiConfig> findAllEnabled();

  /**
   * Pairs an API id with its stored provider configuration, as listed by findAllEnabled.
   */
  record ApiConfig(String apiId, DynamicPropertyProviderConfig config) {}
}
