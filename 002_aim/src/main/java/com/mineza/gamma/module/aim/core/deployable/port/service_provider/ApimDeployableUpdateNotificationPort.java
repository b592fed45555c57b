package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import io.gravitee.rest.api.service.common.ExecutionContext;

/** Notifies APIM that a deployable has been updated. */
public interface ApimDeployableUpdateNotificationPort {
  /** Records an update of {@code apiId} on APIM. */
  void notifyUpdated(String apiId, ExecutionContext e);
}
