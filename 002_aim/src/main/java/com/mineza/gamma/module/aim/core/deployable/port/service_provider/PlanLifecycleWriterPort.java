package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.PlanEdit;

import io.gravitee.rest.api.service.common.ExecutionContext;

/** APIM lifecycle and edit writer for the plans of a deployable, addressed by plan name. */
public interface PlanLifecycleWriterPort {

  /** Publishes a plan. */
  void publishPlan(String apiId, String planName, ExecutionContext e, String userId);

  /** Deprecates a plan. */
  void deprecatePlan(String apiId, String planName, ExecutionContext e, String userId);

  /** Closes a plan. */
  void closePlan(String apiId, String planName, ExecutionContext e, String userId);

  /** Updates the editable fields of a plan. */
  void updatePlan(String apiId, String planName, PlanEdit edit, ExecutionContext e, String userId);

  /**
   * Moves a plan in the plan order. Returns the resulting order.
   */
  int reorderPlan(String apiId, String planName, int delta, ExecutionContext e, String userId);
}
