/*
 * Maps promotion of an API to other environments onto the promotion and API search services.
 * findSubject describes the API for promotion rules, listTargets offers the environments it can go
 * to and marks those with a promotion in progress, and requestPromotion starts one. The two status
 * queries return the target environments of the API's promotions awaiting validation or already
 * accepted.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.PromotionSubject;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionTarget;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;
import io.gravitee.rest.api.model.promotion.PromotionEntity;
import io.gravitee.rest.api.model.promotion.PromotionTargetEntity;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.promotion.PromotionService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Promotions through the platform's promotion service. The API is neither managed from
 * Kubernetes nor under review on this platform, so only its lifecycle can block a promotion.
 */
@Component
@RequiredArgsConstructor
public class ApimPromotionAdapter implements ApimPromotionPort {

    private final ApiSearchService apiSearchService;
    private final PromotionService promotionService;

    @Override
    public PromotionSubject findSubject(String apiId, ExecutionContext executionContext) {
        ApiEntity api = apiSearchService.findById(executionContext, apiId);
        // Kind and lifecycle state are mapped by ApimDeployableAdapter; the two trailing flags are
        // fixed at false.
        return new PromotionSubject(ApimDeployableAdapter.kindOf(api.getType()), ApimDeployableAdapter.toLifecycleState(api.getLifecycleState()), false, false);
    }

    /** Called as (organization id, environment id, target ids with a promotion in progress). */
    @Override
    public List<PromotionTarget> listTargets(String organizationId, String environmentId, Set<String> pendingTargetIds) {
        // A target is marked pending when its id is in pendingTargetIds, so that set must hold ids
        // of the same kind as the target ids, such as those the status queries below return.
        return promotionService.listPromotionTargets(organizationId, environmentId).stream()
            .map(t -> new PromotionTarget(t.getId(), t.getName(), pendingTargetIds.contains(t.getId())))
            .toList();
    }

    @Override
    public Set<String> listPendingTargetCockpitIds(String apiId) {
        return targets(apiId, PromotionEntity.Status.TO_BE_VALIDATED);
    }

    @Override
    public void requestPromotion(ExecutionContext executionContext, String apiId, PromotionTarget target, String userId) {
        // The target entity is rebuilt from the target's cockpit id and name with the caller's
        // organization id.
        promotionService.promote(executionContext, apiId, new PromotionTargetEntity(target.cockpitId(), target.name(), executionContext.getOrganizationId()), userId);
    }

    @Override
    public Set<String> acceptedPromotionTargets(String apiId) {
        return targets(apiId, PromotionEntity.Status.ACCEPTED);
    }

    private Set<String> targets(String apiId, PromotionEntity.Status status) {
        // Promotions are read by API id alone, with no execution context, and collected into a
        // set, so several promotions with the same status to one environment give one id.
        return promotionService.findByApi(apiId).stream().filter(p -> p.getStatus() == status).map(PromotionEntity::getTargetEnvironmentId).collect(Collectors.toSet());
    }
}
