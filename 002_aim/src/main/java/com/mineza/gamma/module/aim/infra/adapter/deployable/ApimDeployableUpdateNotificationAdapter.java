/*
 * Sends the platform's update notification for an API, loading the API by id first because the
 * notification service takes the full entity.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableUpdateNotificationPort;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiNotificationService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/** Tells the followers of a deployable that it changed, through the platform's API notifications. */
@Component
@RequiredArgsConstructor
public class ApimDeployableUpdateNotificationAdapter implements ApimDeployableUpdateNotificationPort {

    private final ApiSearchService apiSearchService;
    private final ApiNotificationService apiNotificationService;

    @Override
    public void notifyUpdated(String apiId, ExecutionContext executionContext) {
        // Each call loads the API anew, so the notification carries its state at the time of the
        // call.
        apiNotificationService.triggerUpdateNotification(executionContext, apiSearchService.findById(executionContext, apiId));
    }
}
