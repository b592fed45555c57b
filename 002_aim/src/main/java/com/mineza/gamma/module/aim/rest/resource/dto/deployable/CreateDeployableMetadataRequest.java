/*
 * Validated request body for a new metadata entry, converted into the core create command.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataFormat;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public record CreateDeployableMetadataRequest(
        @NotBlank String name,
        @NotNull DeployableMetadataFormat format,
        @NotBlank String value) {

    /**
     * Trims name and value before building the command; this relies on validation having run,
     * since trim on a null name or value would throw.
     */
    public CreateDeployableMetadataCommand toCommand() {
        return new CreateDeployableMetadataCommand(name.trim(), format, value.trim());
    }
}
