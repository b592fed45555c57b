package com.mineza.gamma.module.aim.core.a2a.domain_service;

import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Plan creation on an A2A proxy, by delegation to APIM.
 */
@DomainService
@AllArgsConstructor
public class A2aProxyPlanWriteDomainService {

  private final ApimA2aWriterPort apimWriter;

  private final PlanLifecycleWriterPort planLifecycleWriter;

  /**
   * Creates a plan and returns its APIM id.
   */
  public String createPlan(String apiId, CreateA2aProxyPlanCommand command, ExecutionContext ctx, String userId) {
    return apimWriter.createPlan(apiId, command, ctx, userId).planId();
  }

  /**
   * Creates and immediately publishes each plan of the batch, in order. A
   * failure stops the batch and propagates.
   *
   * @return the created plan ids, in input order
   */
  public List<String> createAndPublishAll(String apiId, List<? extends CreateA2aProxyPlanCommand> plans, ExecutionContext ctx, String userId) {
    List<String> createdIds = new ArrayList<>(plans.size());
    for (CreateA2aProxyPlanCommand plan : plans) {
      // Each plan is published right after it is created. A failure leaves the earlier plans
      // created and published, and the current one may stay created but unpublished; nothing is
      // rolled back.
      ApimA2aWriterPort.CreatedPlan created = apimWriter.createPlan(apiId, plan, ctx, userId);
      planLifecycleWriter.publishPlan(apiId, created.planId(), ctx, userId);
      createdIds.add(created.planId());
    }
    // The returned list is unmodifiable.
    return List.copyOf(createdIds);
  }
}
