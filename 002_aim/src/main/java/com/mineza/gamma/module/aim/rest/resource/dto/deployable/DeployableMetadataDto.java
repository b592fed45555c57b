/*
 * Flat view of a single metadata entry, carrying both its current value and its default value.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataFormat;

import org.jspecify.annotations.Nullable;

/**
 * ALWAYS keeps a null value or defaultValue in the JSON as an explicit null instead of dropping
 * the key, whatever the mapper's global inclusion setting.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public record DeployableMetadataDto(
        String key,
        String name,
        DeployableMetadataFormat format,
        @Nullable String value,
        @Nullable String defaultValue) {

    public static DeployableMetadataDto from(DeployableMetadata m) {
        return new DeployableMetadataDto(m.key(), m.name(), m.format(), m.value(), m.defaultValue());
    }
}
