// Stand-in for the host's type: lists the installed notifiers.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.notification.NotifierEntity;
import java.util.List;

public interface NotifierService {
    List<NotifierEntity> list();
}
