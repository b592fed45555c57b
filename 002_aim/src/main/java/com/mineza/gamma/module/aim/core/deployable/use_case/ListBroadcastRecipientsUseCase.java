/*
 * Lists broadcast recipient options by passing the whole execution context to the messages port
 * and returning its list unchanged. Any scoping to the caller therefore comes from that context
 * and the port.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.model.BroadcastRecipientOption;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMessagesPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Lists the recipient options available to the caller for broadcast messages.
 */
@UseCase
public class ListBroadcastRecipientsUseCase {

    private final ApimDeployableMessagesPort apimDeployableMessagesPort;

    public ListBroadcastRecipientsUseCase(ApimDeployableMessagesPort apimDeployableMessagesPort) {
        this.apimDeployableMessagesPort = apimDeployableMessagesPort;
    }

    public record Input(ExecutionContext executionContext) {}

    public record Output(List<BroadcastRecipientOption> recipients) {}

    public Output execute(Input input) {
        // No api id is taken, so the options depend only on the execution context and not on a
        // particular deployable.
        List<BroadcastRecipientOption> recipients = apimDeployableMessagesPort.listRecipientOptions(input.executionContext());
        return new Output(recipients);
    }
}
