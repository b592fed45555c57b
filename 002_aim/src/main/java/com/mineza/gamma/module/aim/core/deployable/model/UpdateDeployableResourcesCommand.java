/*
 * The input that replaces a deployable's resources. Each resource has a name, a type, optional
 * configuration text and an enabled flag.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

public interface UpdateDeployableResourcesCommand {
    List<? extends ResourceItem> resources();

    interface ResourceItem {
        String name();

        String type();

        @Nullable String configuration();

        boolean enabled();
    }
}
