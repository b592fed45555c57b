/*
 * Tells the client whether a deployable can be promoted, the blocking reason if not, the possible
 * targets, and which providers the promotion requires.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployablePromotionBlockReason;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePromotionContext;
import com.mineza.gamma.module.aim.core.deployable.model.PromotionRequirement;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record DeployablePromotionContextResponse(
        boolean eligible,
        @Nullable DeployablePromotionBlockReason ineligibleReason,
        List<PromotionTargetView> targets,
        List<String> requiredProviderSlugs) {

    /**
     * Splits eligibility into a flag and a nullable reason, maps each target through
     * PromotionTargetView, and keeps only PROVIDER requirements reduced to their names. For
     * example, a PROVIDER requirement named p1 plus one of another type gives [p1].
     */
    public static DeployablePromotionContextResponse from(DeployablePromotionContext context) {
        return new DeployablePromotionContextResponse(
                context.eligibility().eligible(),
                context.eligibility().reason(),
                context.targets().stream().map(PromotionTargetView::from).toList(),
                context.requirements().stream()
                        .filter(r -> r.type() == PromotionRequirement.Type.PROVIDER)
                        .map(PromotionRequirement::name)
                        .toList());
    }
}
