package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;

/** Removes Gamma-owned per-deployable records. */
public interface DeployableGammaRecordPort {
  /** Drops Gamma-owned records scoped to {@code (apiId, kind)} for {@code environmentId}. */
  void deleteForApi(DeployableKind kind, String apiId, String environmentId);
}
