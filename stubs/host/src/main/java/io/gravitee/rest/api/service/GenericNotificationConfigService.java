// Stand-in for the host's type: the notifications sent through notifiers.
package io.gravitee.rest.api.service;

import io.gravitee.repository.management.model.NotificationReferenceType;
import io.gravitee.rest.api.model.notification.GenericNotificationConfigEntity;
import java.util.List;

public interface GenericNotificationConfigService {
    GenericNotificationConfigEntity create(GenericNotificationConfigEntity config);

    GenericNotificationConfigEntity update(GenericNotificationConfigEntity config);

    void delete(String id, NotificationReferenceType referenceType, String referenceId);

    /** @throws io.gravitee.rest.api.service.exceptions.InvalidDataException when there is no such notification */
    GenericNotificationConfigEntity findById(String id);

    List<GenericNotificationConfigEntity> findByReference(NotificationReferenceType referenceType, String referenceId);
}
