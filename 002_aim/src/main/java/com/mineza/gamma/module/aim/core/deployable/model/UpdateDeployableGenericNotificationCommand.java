/*
 * Updates a generic notification. Its fields come from the create command, and the nullable id
 * names the notification being replaced.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import org.jspecify.annotations.Nullable;

/** An update is a create command that names the notification it replaces. */
public interface UpdateDeployableGenericNotificationCommand extends CreateDeployableGenericNotificationCommand {
    @Nullable String id();
}
