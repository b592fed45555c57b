package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableGenericNotification;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableNotificationMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePortalNotification;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Use case getting the notification info for a deployable.
 */
@UseCase
public class GetDeployableNotificationsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public GetDeployableNotificationsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    /**
     * Input for the getting notifications.
     *
     * @param apiId id of the deployable the notifications belong to
     * @param executionContext contains requestor's org and env ids
     * @param userId requestor's id
     */
    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    /**
     * Output for the getting notifications.
     *
     * @param portal portal notifications
     * @param generic generic notifications
     * @param metadata metadata associated with the notification configuration
     */
    public record Output(
        DeployablePortalNotification portal,
        List<DeployableGenericNotification> generic,
        DeployableNotificationMetadata metadata
    ) {}

    /**
     * Performs the actual fetching of notifications.
     *
     * @param input the adapted input provided by the API
     * @return the notifications data
     */
    public Output execute(Input input) {
        // Portal notifications and metadata are read for the requestor, so they take the execution
        // context and user id. Generic notifications are looked up by api id alone.
        DeployablePortalNotification portal = apimDeployablePort.getPortalNotification(
            input.apiId(),
            input.executionContext(),
            input.userId()
        );
        // This call gets no user or context, so the result is the same for every requestor of this
        // api.
        List<DeployableGenericNotification> generic = apimDeployablePort.getGenericNotifications(input.apiId());
        DeployableNotificationMetadata metadata = apimDeployablePort.getNotificationMetadata(
            input.apiId(),
            input.executionContext(),
            input.userId()
        );
        // The three parts are passed on unchanged. Nothing here replaces a null or empty part with
        // a default.
        return new Output(portal, generic, metadata);
    }
}
