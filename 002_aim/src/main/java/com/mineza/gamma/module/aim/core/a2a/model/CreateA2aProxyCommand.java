package com.mineza.gamma.module.aim.core.a2a.model;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Fields the create/import pipeline needs from a creation front.
 */
public interface CreateA2aProxyCommand {

    @NotBlank
    String name();

    @Nullable
    String apiId();

    @Nullable
    String version();

    @Nullable
    String description();

    @NotBlank
    String contextPath();

    @NotBlank
    String targetUrl();

    /**
     * The import preview treats a null map and an empty map alike.
     */
    @Nullable
    Map<String, Object> upstreamAuth();

    /**
     * Plans the front requested. Always non-null.
     */
    @NotNull
    List<? extends @Valid CreateA2aProxyPlanCommand> plans();

    /**
     * Null when the front did not ask to create an identity provider.
     */
    @Nullable
    A2aIdentityProviderCommand identityProvider();

    /**
     * Whether to start the proxy after creation. Import always answers false.
     */
    boolean start();

    /**
     * Empty by default, so fronts without templates or tags need not override.
     */
    default List<DeployableResponseTemplate> responseTemplates() {
        return List.of();
    }

    default List<String> tags() {
        return List.of();
    }
}
