/*
 * Full response view of one A2A proxy and its plans. Components marked @Nullable may be null, and
 * the rest fall under the package's non-null default.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.model.A2aStatus;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The nullness annotation sits between the outer type and Visibility because Java accepts a
 * type-use annotation on a qualified nested type only in that position.
 */
public record A2aProxyDetailDto(
        String id,
        @Nullable String entityId,
        String name,
        A2aStatus status,
        @Nullable String apiVersion,
        A2aProxyDetail.@Nullable Visibility visibility,
        @Nullable String createdAt,
        @Nullable String updatedAt,
        @Nullable OwnerDto primaryOwner,
        @Nullable String description,
        @Nullable String contextPath,
        @Nullable String targetUrl,
        @Nullable String connectionUrl,
        @Nullable Map<String, Object> upstreamAuth,
        List<A2aProxyPlanDto> plans) {
}
