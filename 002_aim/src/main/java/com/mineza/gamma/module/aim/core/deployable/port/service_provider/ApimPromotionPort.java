package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.PromotionSubject;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionTarget;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Set;

/** Promotion lookups and the promotion request. */
public interface ApimPromotionPort {

  /** The deployable being promoted. */
  PromotionSubject findSubject(String apiId, ExecutionContext e);

  /** Target environments the environment's deployables can be promoted to; those in pendingTargetIds are marked pending. */
  List<PromotionTarget> listTargets(String organizationId, String environmentId, Set<String> pendingTargetIds);

  /** Cockpit ids of targets already holding a pending promotion for {@code apiId}. */
  Set<String> listPendingTargetCockpitIds(String apiId);

  /** Requests the promotion of {@code apiId} to {@code target}. */
  void requestPromotion(ExecutionContext e, String apiId, PromotionTarget target, String userId);

  /** Cockpit ids of targets that already accepted a promotion of this deployable. */
  Set<String> acceptedPromotionTargets(String apiId);
}
