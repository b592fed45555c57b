/*
 * Metadata entry from a request, turned into a core command by toCommand.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataFormat;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableMetadataCommand;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public record UpdateDeployableMetadataRequest(
        @NotBlank String name,
        @NotNull DeployableMetadataFormat format,
        @NotBlank String value) {

    /**
     * key comes from the caller, not the body. name and value are trimmed, so " env " becomes
     * "env", and format passes through unchanged.
     */
    public UpdateDeployableMetadataCommand toCommand(String key) {
        return new UpdateDeployableMetadataCommand(key, name.trim(), format, value.trim());
    }
}
