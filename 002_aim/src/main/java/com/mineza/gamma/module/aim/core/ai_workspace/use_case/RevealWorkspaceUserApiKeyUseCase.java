/*
 * After the workspace existence check, confirms that the subscription belongs to this workspace
 * and then reads its API key from the user port. A non-member subscription raises
 * WorkspaceUserNotFoundException, and a member with no stored key raises
 * WorkspaceUserApiKeyNotIssuedException. The actor in Input is not read here.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceBudgetValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceUserApiKeyNotIssuedException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceUserNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/** Returns the stored API key of a member's subscription. */
@UseCase
@AllArgsConstructor
public class RevealWorkspaceUserApiKeyUseCase {

    private final AiWorkspaceBudgetValidationDomainService budgetValidation;
    private final AiWorkspaceUserPort userPort;

    public Output execute(Input input) {
        budgetValidation.requireWorkspaceExists(input.executionContext(), input.aiWorkspaceId());

        // Gate on membership so the endpoint answers for this workspace only.
        if (!userPort.isMemberOfWorkspace(input.executionContext(), input.aiWorkspaceId(), input.subscriptionId())) {
            throw new WorkspaceUserNotFoundException(input.subscriptionId());
        }

        // findApiKey takes only the subscription id, so the membership check above is the only
        // step tying this lookup to aiWorkspaceId. Moving that check after this call would let the
        // key of a subscription outside the workspace be returned.
        String apiKey = userPort
            .findApiKey(input.subscriptionId())
            .orElseThrow(() -> new WorkspaceUserApiKeyNotIssuedException(input.subscriptionId()));

        return new Output(apiKey);
    }

    public record Input(ExecutionContext executionContext, User actor, String aiWorkspaceId, String subscriptionId) {}

    public record Output(String apiKey) {}
}
