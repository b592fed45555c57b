// Stand-in for the host's type: what a notification setting belongs to.
package io.gravitee.repository.management.model;

public enum NotificationReferenceType {
    API,
    APPLICATION,
}
