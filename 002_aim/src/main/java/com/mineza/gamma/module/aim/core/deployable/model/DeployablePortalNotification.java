/*
 * Portal notification settings: the subscribed hooks and the groups that are notified.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

public record DeployablePortalNotification(List<String> hooks, List<String> groups) {}
