package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.PromotionTarget;

/** View of a promotion target: its cockpit id, its name and whether a promotion to it is already in progress. */
public record PromotionTargetView(String id, String name, boolean promotionInProgress) {
    /**
     * The view's id comes from the target's cockpitId. The name and the in-progress flag are
     * copied as they are.
     */
    public static PromotionTargetView from(PromotionTarget target) {
        return new PromotionTargetView(target.cockpitId(), target.name(), target.promotionInProgress());
    }
}
