/*
 * Preview of what importing an A2A proxy would create, flattened for the client. The from method
 * copies the scalar fields and turns each plan's enums into their names.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyImportPreview;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record A2aProxyImportPreviewDto(
        String name,
        String version,
        @Nullable String description,
        String contextPath,
        String targetUrl,
        boolean upstreamAuthProvided,
        List<PlanDto> plans,
        boolean identityProviderProvided) {

    /**
     * Security type and validation are carried as enum names; for example, a plan with validation
     * MANUAL yields the string MANUAL.
     */
    public record PlanDto(String name, String securityType, String validation) {}

    /**
     * Keeps the plans in their source order. The resulting list comes from Stream.toList and is
     * therefore unmodifiable.
     */
    public static A2aProxyImportPreviewDto from(A2aProxyImportPreview preview) {
        return new A2aProxyImportPreviewDto(
                preview.name(),
                preview.version(),
                preview.description(),
                preview.contextPath(),
                preview.targetUrl(),
                preview.upstreamAuthProvided(),
                preview.plans().stream()
                        .map(p -> new PlanDto(p.name(), p.securityType().name(), p.validation().name()))
                        .toList(),
                preview.identityProviderProvided());
    }
}
