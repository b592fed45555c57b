/*
 * Eligibility answer, meant to be built through the allowed and blocked factories rather than the
 * constructor.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

/** Whether a deployable may be promoted; a blocked answer names why. */
public record DeployablePromotionEligibility(boolean eligible, @Nullable DeployablePromotionBlockReason reason) {
    public static DeployablePromotionEligibility allowed() {
        // An eligible answer carries no reason.
        return new DeployablePromotionEligibility(true, null);
    }

    public static DeployablePromotionEligibility blocked(DeployablePromotionBlockReason reason) {
        // A blocked answer carries the reason passed in, for example blocked(ARCHIVED) gives
        // (false, ARCHIVED).
        return new DeployablePromotionEligibility(false, reason);
    }
}
