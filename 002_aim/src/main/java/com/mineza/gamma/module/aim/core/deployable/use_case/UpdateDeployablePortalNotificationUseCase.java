/*
 * Saves a deployable's portal notification settings through the port, then reads the deployable's
 * generic notifications. It returns the portal settings, the generic list and the update's
 * metadata together. The generic notifications are only read, never changed, by this use case.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGenericNotification;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableNotificationMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePortalNotification;
import com.mineza.gamma.module.aim.core.deployable.model.PortalNotificationUpdateResult;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePortalNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

@UseCase
public class UpdateDeployablePortalNotificationUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployablePortalNotificationUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        PortalNotificationUpdateResult update = apimDeployablePort.updatePortalNotification(input.apiId(), input.command(), input.executionContext(), input.userId());
        // Read after the update has returned. This port call takes only the API ID, without the
        // execution context or user ID.
        List<DeployableGenericNotification> generic = apimDeployablePort.getGenericNotifications(input.apiId());
        // The update result is split into its portal and metadata parts, with the generic list
        // placed between them in Output.
        return new Output(update.portal(), generic, update.metadata());
    }

    public record Input(String apiId, UpdateDeployablePortalNotificationCommand command, ExecutionContext executionContext, String userId) {}

    public record Output(DeployablePortalNotification portal, List<DeployableGenericNotification> generic, DeployableNotificationMetadata metadata) {}
}
