/*
 * Sends a broadcast message about a deployable through the messages port and returns, wrapped in
 * Output, the number of recipients the port reports.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.SendBroadcastCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMessagesPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class SendDeployableBroadcastUseCase {

    private final ApimDeployableMessagesPort apimDeployableMessagesPort;

    public SendDeployableBroadcastUseCase(ApimDeployableMessagesPort apimDeployableMessagesPort) {
        this.apimDeployableMessagesPort = apimDeployableMessagesPort;
    }

    public Output execute(Input input) {
        // The recipient count comes only from the port's return value. This class neither counts
        // nor checks recipients, so a count of zero is passed through as is.
        int recipientCount = apimDeployableMessagesPort.sendMessage(input.apiId(), input.command(), input.executionContext());
        return new Output(recipientCount);
    }

    public record Input(String apiId, SendBroadcastCommand command, ExecutionContext executionContext) {}

    public record Output(int recipientCount) {}
}
