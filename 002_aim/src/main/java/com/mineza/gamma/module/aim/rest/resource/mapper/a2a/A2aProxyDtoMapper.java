/*
 * Turns A2A proxy core models into REST response DTOs through static methods that share no state.
 * toDetailDto is the deepest path. It copies the detail's fields, renders timestamps with toIso,
 * converts the optional primary owner with toOwner, and maps each plan through toPlanDto. Each
 * constructor call passes arguments by position, so their order must follow the target DTO's
 * component order.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper.a2a;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxy;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlan;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aDeclaredResourcesDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aPlanSecurityDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aProxyDetailDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aProxyDto;
import com.mineza.gamma.module.aim.rest.resource.dto.a2a.A2aProxyPlanDto;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Maps {@link A2aProxy} and related core models to their HTTP DTO representations.
 */
public final class A2aProxyDtoMapper {

    /**
     * The class is never instantiated, because every member is static.
     */
    private A2aProxyDtoMapper() {}

    /**
     * The list is passed to the DTO as given, with no filtering or copying done here.
     */
    public static A2aDeclaredResourcesDto toDeclaredResourcesDto(List<String> names) {
        return new A2aDeclaredResourcesDto(names);
    }

    /**
     * Maps an {@link A2aProxy} to {@link A2aProxyDto}.
     *
     * @param proxy the proxy entity
     * @return the response DTO
     */
    public static A2aProxyDto toDto(A2aProxy proxy) {
        // The six fields are copied one to one, in the order that the A2aProxyDto constructor
        // declares them.
        return new A2aProxyDto(
            proxy.id(),
            proxy.entityId(),
            proxy.contextPath(),
            proxy.name(),
            proxy.status(),
            proxy.targetUrl()
        );
    }

    /**
     * Maps an {@link A2aProxyDetail} to its detail DTO.
     *
     * @param detail the detail aggregate
     * @return the detail DTO
     */
    public static A2aProxyDetailDto toDetailDto(A2aProxyDetail detail) {
        // Nullable timestamps become ISO strings or null. A missing owner becomes a null owner
        // field. Plans are mapped one by one in their original order.
        return new A2aProxyDetailDto(
            detail.id(),
            detail.entityId(),
            detail.name(),
            detail.status(),
            detail.apiVersion(),
            detail.visibility(),
            toIso(detail.createdAt()),
            toIso(detail.updatedAt()),
            toOwner(detail.primaryOwner()),
            detail.description(),
            detail.contextPath(),
            detail.targetUrl(),
            detail.connectionUrl(),
            detail.upstreamAuth(),
            toPlanDtos(detail.plans())
        );
    }

    /**
     * Maps an {@link A2aProxyPlan} to its response DTO.
     *
     * @param plan the plan entity
     * @return the response DTO
     */
    public static A2aProxyPlanDto toPlanDto(A2aProxyPlan plan) {
        // The plan's details are read once, and their six fields are then flattened into the plan
        // DTO next to the plan's own fields.
        var details = plan.details();
        // Security goes through A2aPlanSecurityDto.fromCore. Only createdAt is converted to a
        // string, because this DTO carries no update time.
        return new A2aProxyPlanDto(
            plan.id(),
            plan.apimPlanId(),
            plan.a2aProxyId(),
            plan.name(),
            A2aPlanSecurityDto.fromCore(plan.security()),
            plan.status(),
            toIso(plan.createdAt()),
            plan.description(),
            plan.characteristics(),
            plan.validation(),
            plan.commentRequired(),
            details.commentMessage(),
            details.excludedGroups(),
            details.tags(),
            details.selectionRule(),
            details.generalConditions(),
            details.order()
        );
    }

    /**
     * Stream.toList keeps the input order and returns an unmodifiable list. An empty plan list
     * yields an empty list.
     */
    private static List<A2aProxyPlanDto> toPlanDtos(List<A2aProxyPlan> plans) {
        return plans.stream().map(A2aProxyDtoMapper::toPlanDto).toList();
    }

    /**
     * A null owner maps to null rather than to an empty OwnerDto, so callers can tell "no owner"
     * apart from an owner with blank fields.
     */
    private static @Nullable OwnerDto toOwner(A2aProxyDetail.@Nullable PrimaryOwner owner) {
        return owner == null ? null : new OwnerDto(owner.id(), owner.displayName(), owner.type());
    }

    /**
     * Instant.toString gives the ISO-8601 UTC form ending in Z. A null instant stays null instead
     * of becoming a string.
     */
    private static @Nullable String toIso(@Nullable Instant instant) {
        return instant == null ? null : instant.toString();
    }

}
