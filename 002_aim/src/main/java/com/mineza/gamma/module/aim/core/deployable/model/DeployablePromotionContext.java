/*
 * Promotion view of a deployable: its eligibility, the available targets, and the requirements.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

public record DeployablePromotionContext(DeployablePromotionEligibility eligibility, List<PromotionTarget> targets, List<PromotionRequirement> requirements) {}
