/*
 * Options for editing notifications: the available notifiers, hooks and groups, and whether the
 * caller is the primary owner.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

public record DeployableNotificationMetadata(List<Notifier> notifiers, List<Hook> hooks, List<Group> groups, boolean isPrimaryOwner) {
    public record Notifier(String id, String type, String name) {}

    public record Hook(String id, String label, String description, String category) {}

    public record Group(String id, String name) {}
}
