/*
 * Properties update that is itself the command; the list must be present, and @Valid cascades
 * validation into each PropertyItemDto.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePropertiesCommand;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record UpdateDeployablePropertiesRequest(@NotNull @Valid List<PropertyItemDto> properties)
        implements UpdateDeployablePropertiesCommand {}
