/*
 * The input that replaces a deployable's general settings. Name, labels, categories and visibility
 * are required, while the API version and description may be null.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import java.util.Set;
import org.jspecify.annotations.Nullable;

public interface UpdateDeployableGeneralCommand {
    String name();

    @Nullable String apiVersion();

    @Nullable String description();

    List<String> labels();

    Set<String> categories();

    DeployableGeneral.Visibility visibility();

    boolean disableMembershipNotifications();
}
