/*
 * Turns a resource plugin into an immutable record for API responses. The from method copies the
 * id, name, description, icon, category and deployed flag straight from the plugin's getters, and
 * the three nullable text fields pass through unchanged.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.resource;

import io.gravitee.apim.core.plugin.model.ResourcePlugin;

import org.jspecify.annotations.Nullable;

/**
 * API-facing representation of a resource plugin.
 */
public record ResourcePluginDto(String id, String name, @Nullable String description, @Nullable String icon,
		@Nullable String category, boolean deployed) {

	public static ResourcePluginDto from(final ResourcePlugin plugin) {
		return new ResourcePluginDto(
				plugin.getId(),
				plugin.getName(),
				plugin.getDescription(),
				plugin.getIcon(),
				plugin.getCategory(),
				plugin.isDeployed());
	}
}
