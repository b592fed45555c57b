/*
 * Reasons that block a deployable from being promoted to another environment.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public enum DeployablePromotionBlockReason {
    KUBERNETES,
    DEPRECATED,
    ARCHIVED,
    AWAITING_REVIEW,
}
