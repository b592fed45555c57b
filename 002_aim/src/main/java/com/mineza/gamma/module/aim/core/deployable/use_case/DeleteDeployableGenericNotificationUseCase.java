/*
 * Deletes one generic notification of a deployable by forwarding the API id, the notification id
 * and the context to the port. userId is not passed on. Input puts notificationId first and apiId
 * last, so positional construction must follow that order.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class DeleteDeployableGenericNotificationUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public DeleteDeployableGenericNotificationUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public void execute(Input input) {
        apimDeployablePort.deleteGenericNotification(input.apiId(), input.notificationId(), input.executionContext());
    }

    public record Input(String notificationId, ExecutionContext executionContext, String userId, String apiId) {}
}
