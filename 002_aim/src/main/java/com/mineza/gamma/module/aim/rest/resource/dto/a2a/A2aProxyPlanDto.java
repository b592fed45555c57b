/*
 * Response view of one A2A proxy plan, with its security held in the polymorphic wire shape that
 * carries a type property.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record A2aProxyPlanDto(
        String id,
        String apimPlanId,
        String a2aProxyId,
        String name,
        A2aPlanSecurityDto security,
        PlanStatus status,
        String createdAt,
        @Nullable String description,
        @Nullable List<String> characteristics,
        @Nullable PlanValidation validation,
        boolean commentRequired,
        @Nullable String commentMessage,
        List<String> excludedGroups,
        List<String> tags,
        @Nullable String selectionRule,
        @Nullable String generalConditions,
        int order) {
}
