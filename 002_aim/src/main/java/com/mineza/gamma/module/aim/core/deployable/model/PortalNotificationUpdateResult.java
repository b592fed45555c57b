/*
 * Pairs the updated portal notification with its notification metadata.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record PortalNotificationUpdateResult(DeployablePortalNotification portal, DeployableNotificationMetadata metadata) {}
