/*
 * Copies the proxy-level fields of an ImportA2aProxyCommand into a standalone definition, leaving
 * out plans, identity provider, tags and apiId. Upstream auth is passed on as the same map
 * reference and may be null, as in the command. Response templates are passed on as the same list.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Definition resolved from an import command.
 */
public record ResolvedA2aProxyDefinition(
        String name,
        String version,
        @Nullable String description,
        String contextPath,
        String targetUrl,
        @Nullable Map<String, Object> upstreamAuth,
        List<DeployableResponseTemplate> responseTemplates) {

    public static ResolvedA2aProxyDefinition from(ImportA2aProxyCommand command) {
        return new ResolvedA2aProxyDefinition(
                command.name(),
                command.version(),
                command.description(),
                command.contextPath(),
                command.targetUrl(),
                command.upstreamAuth(),
                command.responseTemplates());
    }
}
