// Stand-in for the host's type: reads and saves users' portal notification settings.
package io.gravitee.rest.api.service;

import io.gravitee.repository.management.model.NotificationReferenceType;
import io.gravitee.rest.api.model.notification.PortalNotificationConfigEntity;

public interface PortalNotificationConfigService {
    /** The user's setting, or an empty one (no hooks, no groups) when none is saved. */
    PortalNotificationConfigEntity findById(String user, NotificationReferenceType referenceType, String referenceId);

    /** Every user's setting on the reference. */
    java.util.List<PortalNotificationConfigEntity> findByReference(NotificationReferenceType referenceType, String referenceId);

    PortalNotificationConfigEntity save(PortalNotificationConfigEntity config);
}
