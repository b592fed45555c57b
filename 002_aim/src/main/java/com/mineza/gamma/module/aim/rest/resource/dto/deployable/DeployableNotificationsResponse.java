/*
 * Assembles the notification settings in one response: the portal notification's selected hooks
 * and groups, the generic notifications, the catalogues of notifiers, hooks and groups to choose
 * from, and whether the caller is the primary owner. Each catalogue entry is converted by the
 * private from method of its nested record.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGenericNotification;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableNotificationMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePortalNotification;

import java.util.List;

public record DeployableNotificationsResponse(
        PortalNotificationDto portal,
        List<GenericNotificationDto> generic,
        List<Notifier> notifiers,
        List<Hook> hooks,
        List<Group> groups,
        boolean isPrimaryOwner) {

    /**
     * All three arguments, and the lists inside metadata, must be non-null; an empty list comes
     * out as an empty JSON array.
     */
    public static DeployableNotificationsResponse from(DeployablePortalNotification portal,
                                                       List<DeployableGenericNotification> generic,
                                                       DeployableNotificationMetadata metadata) {
        // Portal hooks and groups pass through unchanged, while generic notifications reuse
        // GenericNotificationDto, the same type that create and update requests accept.
        return new DeployableNotificationsResponse(
                new PortalNotificationDto(portal.hooks(), portal.groups()),
                generic.stream().map(GenericNotificationDto::from).toList(),
                metadata.notifiers().stream().map(Notifier::from).toList(),
                metadata.hooks().stream().map(Hook::from).toList(),
                metadata.groups().stream().map(Group::from).toList(),
                metadata.isPrimaryOwner());
    }

    /**
     * Each nested record keeps only the fields shown to the client; its from method is private, so
     * only code inside DeployableNotificationsResponse can build one from the core metadata.
     */
    public record Notifier(String id, String type, String name) {
        private static Notifier from(DeployableNotificationMetadata.Notifier n) {
            return new Notifier(n.id(), n.type(), n.name());
        }
    }

    public record Hook(String id, String label, String description, String category) {
        private static Hook from(DeployableNotificationMetadata.Hook h) {
            return new Hook(h.id(), h.label(), h.description(), h.category());
        }
    }

    public record Group(String id, String name) {
        private static Group from(DeployableNotificationMetadata.Group g) {
            return new Group(g.id(), g.name());
        }
    }
}
