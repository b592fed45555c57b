/*
 * One resource entry whose configuration arrives as arbitrary JSON and leaves as JSON text through
 * the configuration accessor that the command interface reads.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableResourcesCommand;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import org.jspecify.annotations.Nullable;

public record ResourceItemDto(
        @NotBlank String name,
        @NotBlank String type,
        boolean enabled,
        @JsonProperty("configuration") @Schema(implementation = Object.class) @Nullable JsonNode configurationNode
) implements UpdateDeployableResourcesCommand.ResourceItem {

    /**
     * Returns null when no configuration node was given; otherwise returns the node's toString,
     * which serializes it back to JSON text.
     */
    @Override
    public @Nullable String configuration() {
        return configurationNode == null ? null : configurationNode.toString();
    }
}
