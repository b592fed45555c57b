/*
 * Turns core LLM proxy models into outbound DTOs. toDto builds the list shape, toDetailDto the
 * detail shape, and toStatsDto copies the four stats figures. Both proxy shapes map each provider
 * through LlmProviderDto.fromCore with the caller's routingNames function, and write type and
 * status as their getValue() strings. The list shape adds a picture URI built from moduleBase,
 * while the detail shape adds timestamps as ISO-8601 strings. Both shapes use the same owner
 * conversion.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmStats;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProviderDto;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyDetailResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.LlmProxyStatsResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;

import jakarta.ws.rs.core.UriBuilder;

import java.time.Instant;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Maps core proxy aggregates to the outbound DTOs. Pure functions, no state.
 */
public final class LlmProxyDtoMapper {

    private LlmProxyDtoMapper() {}

    /**
     * List shape. {@code moduleBase} points at the module root (see
     * {@link DeployablePictureUrl#moduleRoot(jakarta.ws.rs.core.UriBuilder)}) and is used to build
     * the picture URI.
     */
    public static LlmProxyResponse toDto(LlmProxy proxy, UriBuilder moduleBase, Function<LlmProvider.Managed, @Nullable String> routingNames) {
        // The proxy's updatedAt becomes the picture URI's hash parameter, so each update changes
        // the URI. A null updatedAt yields a URI without the parameter.
        return new LlmProxyResponse(
                proxy.id(),
                proxy.name(),
                proxy.type().getValue(),
                proxy.routing(),
                proxy.providers().stream().map(p -> LlmProviderDto.fromCore(p, routingNames)).toList(),
                proxy.status().getValue(),
                proxy.cost(),
                proxy.modelCount(),
                proxy.contextPath(),
                toOwner(proxy.primaryOwner()),
                proxy.tags(),
                DeployablePictureUrl.of(moduleBase, proxy.id(), proxy.updatedAt())
        );
    }

    public static LlmProxyStatsResponse toStatsDto(LlmStats stats) {
        // Arguments follow the LlmProxyStatsResponse constructor order: requests, cost, error
        // rate, then p95 latency in milliseconds.
        return new LlmProxyStatsResponse(stats.requests(), stats.cost(), stats.errorRate(), stats.p95LatencyMs());
    }

    public static LlmProxyDetailResponse toDetailDto(LlmProxyDetail detail, Function<LlmProvider.Managed, @Nullable String> routingNames) {
        return new LlmProxyDetailResponse(
                detail.id(),
                detail.entityId(),
                detail.name(),
                detail.type().getValue(),
                detail.routing(),
                detail.providers().stream().map(p -> LlmProviderDto.fromCore(p, routingNames)).toList(),
                detail.status().getValue(),
                detail.cost(),
                detail.modelCount(),
                detail.contextPath(),
                detail.apiVersion(),
                detail.visibility(),
                toIso(detail.createdAt()),
                toIso(detail.updatedAt()),
                toOwner(detail.primaryOwner())
        );
    }

    /**
     * Instant.toString yields ISO-8601 text in UTC with a trailing Z. A null instant stays null,
     * so an absent timestamp remains null in the DTO.
     */
    private static @Nullable String toIso(@Nullable Instant instant) {
        return instant == null ? null : instant.toString();
    }

    private static @Nullable OwnerDto toOwner(LlmProxyDetail.@Nullable PrimaryOwner owner) {
        // A missing primary owner maps to a null owner rather than to an empty OwnerDto.
        return owner == null ? null : new OwnerDto(owner.id(), owner.displayName(), owner.type());
    }

}
