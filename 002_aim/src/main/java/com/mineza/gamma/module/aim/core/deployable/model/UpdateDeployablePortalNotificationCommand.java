/*
 * The input that replaces a portal notification's hooks and groups.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

public interface UpdateDeployablePortalNotificationCommand {
    List<String> hooks();

    List<String> groups();
}
