// Stand-in for the host's type: promotions of APIs between the environments of an organization.
package io.gravitee.rest.api.service.promotion;

import io.gravitee.rest.api.model.promotion.PromotionEntity;
import io.gravitee.rest.api.model.promotion.PromotionTargetEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;

public interface PromotionService {
    /** The other environments of the organization. */
    List<PromotionTargetEntity> listPromotionTargets(String organizationId, String environmentId);

    PromotionEntity promote(ExecutionContext executionContext, String apiId, PromotionTargetEntity target, String userId);

    /** The API's promotions, newest first. */
    List<PromotionEntity> findByApi(String apiId);
}
