package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePortalNotificationCommand;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/** Portal notification settings: the hooks and the groups to notify. */
public record PortalNotificationDto(
        @NotNull List<String> hooks,
        @NotNull List<String> groups) implements UpdateDeployablePortalNotificationCommand {}
