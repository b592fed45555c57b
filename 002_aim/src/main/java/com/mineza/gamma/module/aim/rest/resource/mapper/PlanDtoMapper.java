/*
 * Flattens a core plan into the read-side response. The plan's own fields are copied directly, its
 * security is mapped through PlanSecurityDto.fromCore, and its timestamps are rendered as ISO-8601
 * strings.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper;

import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;
import com.mineza.gamma.module.aim.rest.resource.dto.PlanResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.PlanSecurityDto;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Maps {@link LlmProxyPlan} to the read-side {@link PlanResponse}.
 */
public final class PlanDtoMapper {

    private PlanDtoMapper() {}

    public static PlanResponse toDto(LlmProxyPlan plan) {
        // Six fields from plan.details() sit at the same level as the plan's own fields in the
        // response. The package is null-marked, so details() is dereferenced without a null check.
        return new PlanResponse(
                plan.id(),
                plan.name(),
                plan.description(),
                plan.apiId(),
                PlanSecurityDto.fromCore(plan.security()),
                plan.status(),
                plan.characteristics(),
                plan.validation(),
                plan.commentRequired(),
                toIso(plan.createdAt()),
                toIso(plan.updatedAt()),
                plan.definitionVersion(),
                plan.flows(),
                plan.details().commentMessage(),
                plan.details().excludedGroups(),
                plan.details().tags(),
                plan.details().selectionRule(),
                plan.details().generalConditions(),
                plan.details().order()
        );
    }

    private static @Nullable String toIso(@Nullable Instant instant) {
        // Same conversion as the other mappers' toIso: null in gives null out; otherwise the
        // result is Instant's ISO-8601 UTC text.
        return instant == null ? null : instant.toString();
    }
}
