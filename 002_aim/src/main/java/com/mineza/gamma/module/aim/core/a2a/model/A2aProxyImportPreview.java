/*
 * Builds a summary of what importing an A2A proxy would create, taken from an
 * ImportA2aProxyCommand. Name, version, description, context path and target URL are copied as
 * they are. Upstream auth and the identity provider are reduced to presence flags, so their
 * contents never reach the preview. Each plan keeps only its name, security type and validation.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Recap of what an import would create, secrets elided.
 */
public record A2aProxyImportPreview(
        String name,
        String version,
        @Nullable String description,
        String contextPath,
        String targetUrl,
        boolean upstreamAuthProvided,
        List<Plan> plans,
        boolean identityProviderProvided) {

    public record Plan(String name, A2aPlanSecurityType securityType, PlanValidation validation) {
    }

    public static A2aProxyImportPreview of(ImportA2aProxyCommand command) {
        // Upstream auth counts as provided only for a non-null, non-empty map, so an empty map
        // yields false.
        return new A2aProxyImportPreview(
                command.name(),
                command.version(),
                command.description(),
                command.contextPath(),
                command.targetUrl(),
                command.upstreamAuth() != null && !command.upstreamAuth().isEmpty(),
                command.plans()
                        .stream()
                        .map(p -> new Plan(p.name(), p.security().type(), p.validation()))
                        .toList(),
                command.identityProvider() != null);
    }
}
