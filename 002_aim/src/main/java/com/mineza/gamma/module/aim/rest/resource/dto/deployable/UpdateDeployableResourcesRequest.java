/*
 * Resources update that is itself the command; the list must be present, and @Valid cascades
 * validation into each ResourceItemDto.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableResourcesCommand;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record UpdateDeployableResourcesRequest(@NotNull @Valid List<ResourceItemDto> resources)
        implements UpdateDeployableResourcesCommand {}
