/*
 * One property entry whose key and value must not be blank, with its three flags taken straight
 * from the request, so the record serves directly as a command property item.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePropertiesCommand;

import jakarta.validation.constraints.NotBlank;

public record PropertyItemDto(
        @NotBlank String key,
        @NotBlank String value,
        boolean encrypted,
        boolean encryptable,
        boolean dynamic
) implements UpdateDeployablePropertiesCommand.PropertyItem {}
