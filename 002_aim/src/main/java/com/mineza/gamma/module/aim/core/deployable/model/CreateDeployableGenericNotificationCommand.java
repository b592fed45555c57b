/*
 * Input shape for creating a generic notification. Implementers supply the notifier, its optional
 * config, the hooks, the groups and the proxy flag.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

public interface CreateDeployableGenericNotificationCommand {
    String name();

    String notifier();

    @Nullable String config();

    List<String> hooks();

    List<String> groups();

    boolean useSystemProxy();
}
