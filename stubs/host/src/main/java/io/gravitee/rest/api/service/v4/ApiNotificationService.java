// Stand-in for the host's type: tells the people following an API that it changed.
package io.gravitee.rest.api.service.v4;

import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;

public interface ApiNotificationService {
    void triggerUpdateNotification(ExecutionContext executionContext, GenericApiEntity api);
}
