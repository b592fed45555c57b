/*
 * A cockpit target for promotion, with a flag saying a promotion is already running.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record PromotionTarget(String cockpitId, String name, boolean promotionInProgress) {}
