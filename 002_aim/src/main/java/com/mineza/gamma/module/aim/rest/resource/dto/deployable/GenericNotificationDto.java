/*
 * Serves both as the response view of a generic notification and as the request body for creating
 * or updating one, because it implements both core command interfaces. id may be null, name and
 * notifier must be non-blank, and hooks and groups must be non-null lists.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableGenericNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGenericNotification;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableGenericNotificationCommand;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record GenericNotificationDto(
        @Nullable String id,
        @NotBlank String name,
        @NotBlank String notifier,
        @Nullable String config,
        @NotNull List<String> hooks,
        @NotNull List<String> groups,
        boolean useSystemProxy
) implements CreateDeployableGenericNotificationCommand, UpdateDeployableGenericNotificationCommand {

    /**
     * Copies every field from the core notification, including its id.
     */
    public static GenericNotificationDto from(DeployableGenericNotification n) {
        return new GenericNotificationDto(
                n.id(),
                n.name(),
                n.notifier(),
                n.config(),
                n.hooks(),
                n.groups(),
                n.useSystemProxy()
        );
    }

    /**
     * Returns a new record with the id replaced and every other field kept, because record fields
     * cannot change. For example, a body parsed with a null id becomes the same notification
     * carrying the given id.
     */
    public GenericNotificationDto withId(String id) {
        return new GenericNotificationDto(
                id,
                this.name,
                this.notifier,
                this.config,
                this.hooks,
                this.groups,
                this.useSystemProxy
        );
    }
}
