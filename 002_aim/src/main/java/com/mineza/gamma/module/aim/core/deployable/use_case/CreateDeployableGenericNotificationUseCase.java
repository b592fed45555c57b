/*
 * Creates or updates a deployable's generic notification with a single port call that gets the API
 * id, the command and the context. Input is a sealed interface with Create and Update variants.
 * The use case does not branch on which variant it received, so any difference between create and
 * update lies in the command object the port gets. The userId held by Input is never forwarded to
 * the port.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableGenericNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGenericNotification;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableGenericNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class CreateDeployableGenericNotificationUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public CreateDeployableGenericNotificationUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        DeployableGenericNotification result = apimDeployablePort.createOrUpdateGenericNotification(
            input.apiId(),
            input.command(),
            input.executionContext()
        );
        return new Output(result);
    }

    /**
     * Only Create and Update may implement Input. Each record's components match the accessors
     * declared here, so callers can handle either variant through the interface alone.
     */
    public sealed interface Input
        permits Input.Create, Input.Update {

        String apiId();
        String userId();
        <T extends CreateDeployableGenericNotificationCommand> T command();
        ExecutionContext executionContext();

        record Create(
            String apiId,
            CreateDeployableGenericNotificationCommand command,
            ExecutionContext executionContext,
            String userId
        ) implements Input {}

        record Update(
            String apiId,
            UpdateDeployableGenericNotificationCommand command,
            ExecutionContext executionContext,
            String userId
        ) implements Input {}

        /**
         * This factory builds the Create variant. Arguments follow the record's component order,
         * with userId last.
         */
        static Input create(String apiId, CreateDeployableGenericNotificationCommand command, ExecutionContext executionContext, String userId) {
            return new Create(apiId, command, executionContext, userId);
        }

        /**
         * This factory builds the Update variant with the same argument order as create, so only
         * the command's type differs.
         */
        static Input update(String apiId, UpdateDeployableGenericNotificationCommand command, ExecutionContext executionContext, String userId) {
            return new Update(apiId, command, executionContext, userId);
        }
    }

    public record Output(DeployableGenericNotification notification) {}
}
