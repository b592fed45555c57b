// Stand-in for the host's type: the kind of a notification setting.
package io.gravitee.rest.api.model.notification;

public enum NotificationConfigType {
    PORTAL,
    GENERIC,
}
