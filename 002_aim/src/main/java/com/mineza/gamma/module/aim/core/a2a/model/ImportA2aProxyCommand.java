/*
 * Normalized import payload implementing CreateA2aProxyCommand, so the shared create pipeline can
 * consume an import. Version is required here although the interface allows null, and start() is
 * always false. The compact constructor normalizes tags, and the shorter constructor supplies an
 * empty tag list. The nested Plan record carries the minimal data for each plan and relies on
 * interface defaults for the rest.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;
import com.mineza.gamma.module.aim.core.deployable.model.PlanValidation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Normalized import payload consumed by the import pipeline.
 *
 * @param tags optional labels referenced by name; null is treated as empty
 */
public record ImportA2aProxyCommand(
        @Nullable String apiId,
        @NotBlank String name,
        @NotBlank String version,
        @Nullable String description,
        @NotBlank String contextPath,
        @NotBlank String targetUrl,
        @Nullable Map<String, Object> upstreamAuth,
        @NotNull List<@Valid Plan> plans,
        @Valid @Nullable A2aIdentityProviderCommand identityProvider,
        @NotNull List<DeployableResponseTemplate> responseTemplates,
        List<String> tags)
        implements CreateA2aProxyCommand {

    public ImportA2aProxyCommand {
        // Null becomes an empty list, and any other list is copied into an unmodifiable one, so
        // later changes to the caller's list do not reach the command. List.copyOf also throws
        // NullPointerException on null elements.
        tags = tags == null ? List.of() : List.copyOf(tags);
    }

    /**
     * Delegates with an empty tag list, which the compact constructor then copies.
     */
    public ImportA2aProxyCommand(
            @Nullable String apiId,
            String name,
            String version,
            @Nullable String description,
            String contextPath,
            String targetUrl,
            @Nullable Map<String, Object> upstreamAuth,
            List<Plan> plans,
            @Nullable A2aIdentityProviderCommand identityProvider,
            List<DeployableResponseTemplate> responseTemplates) {
        this(apiId, name, version, description, contextPath, targetUrl, upstreamAuth, plans,
                identityProvider, responseTemplates, List.of());
    }

    /**
     * An import never asks for the proxy to be started.
     */
    @Override
    public boolean start() {
        return false;
    }

    @Override
    @NotBlank
    public String name() {
        return name;
    }

    @Override
    @NotBlank
    public String version() {
        return version;
    }

    @Override
    @NotBlank
    public String contextPath() {
        return contextPath;
    }

    @Override
    @NotBlank
    public String targetUrl() {
        return targetUrl;
    }

    @Override
    @NotNull
    public List<DeployableResponseTemplate> responseTemplates() {
        return responseTemplates;
    }

    /**
     * Description, characteristics and restrictions fall back to the CreateA2aProxyPlanCommand
     * defaults, so imported plans always have them null.
     */
    public record Plan(
            @NotBlank String name,
            @NotNull A2aProxyPlanSecurity security,
            @NotNull PlanValidation validation,
            boolean commentRequired)
            implements CreateA2aProxyPlanCommand {

        @Override
        @NotBlank
        public String name() {
            return name;
        }

        @Override
        @NotNull
        public PlanValidation validation() {
            return validation;
        }
    }
}
