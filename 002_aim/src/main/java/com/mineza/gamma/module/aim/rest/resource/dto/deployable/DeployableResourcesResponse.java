/*
 * Lists a deployable's resources by name, type, enabled flag and configuration.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.fasterxml.jackson.annotation.JsonRawValue;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResource;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record DeployableResourcesResponse(List<ResourceView> resources) {

    public static DeployableResourcesResponse from(List<DeployableResource> items) {
        return new DeployableResourcesResponse(items.stream()
                .map(r -> new ResourceView(r.name(), r.type(), r.enabled(), r.configuration()))
                .toList());
    }

    public record ResourceView(
            String name,
            String type,
            boolean enabled,
            @JsonRawValue @Schema(implementation = Object.class) @Nullable String configuration) {
    }
}
