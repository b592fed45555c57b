package com.mineza.gamma.module.aim.infra.service_provider.a2a;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aApimPlanSourcePort;
import com.mineza.gamma.module.aim.infra.adapter.a2a.A2aProxyPlanAdapter;

import io.gravitee.apim.core.plan.query_service.PlanQueryService;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Reads the APIM plans of an A2A proxy and converts each to the core model using the shared
 * ObjectMapper.
 */
@Component @RequiredArgsConstructor
public class PlanQueryServiceA2aPlanSource implements A2aApimPlanSourcePort {
  private final PlanQueryService planQueryService;
  private final ObjectMapper objectMapper;

  /**
   * Returns all plans on the A2A proxy; the environmentId parameter is not used for filtering here.
   *
   * Plans that A2aProxyPlanAdapter maps to null are filtered out.
   */
  @Override
  public List<A2aProxyPlan> findPlansByA2aProxyId(String apiId, String environmentId) {
    // Order follows findAllByApiId. toList() returns an unmodifiable list, which is empty when the
    // API has no plans.
    return planQueryService.findAllByApiId(apiId).stream()
      .map(plan -> A2aProxyPlanAdapter.toCoreModel(plan, apiId, objectMapper))
      .filter(Objects::nonNull)
      .toList();
  }
}
