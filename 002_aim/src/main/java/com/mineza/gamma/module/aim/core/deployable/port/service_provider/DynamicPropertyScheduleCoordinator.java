package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;

/** Schedules and cancels the dynamic-property polling of an API. */
public interface DynamicPropertyScheduleCoordinator {
  /** Reschedules the polling of {@code apiId} according to {@code config}. */
  void reschedule(String apiId, DynamicPropertyProviderConfig config);

  /** Cancels any schedule for {@code apiId}. */
  void cancel(String apiId);
}
