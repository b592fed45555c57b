/*
 * Runs the workspace existence check, finds the member by subscription id within that workspace,
 * then asks the user port to unsubscribe it, passing the acting user's id. A subscription id not
 * found for this workspace raises WorkspaceUserNotFoundException, and nothing is unsubscribed.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceBudgetValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceUserNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.AllArgsConstructor;

/** Removes a user from an AI workspace by closing their subscription. */
@UseCase
@AllArgsConstructor
public class RemoveWorkspaceUserUseCase {

    private final AiWorkspaceBudgetValidationDomainService budgetValidation;
    private final AiWorkspaceUserPort userPort;

    public void execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        budgetValidation.requireWorkspaceExists(ctx, input.aiWorkspaceId());
        WorkspaceUser member = userPort
            .findBySubscriptionId(ctx, input.aiWorkspaceId(), input.subscriptionId())
            .orElseThrow(() -> new WorkspaceUserNotFoundException(input.subscriptionId()));

        // The subscription id is taken from the found member rather than from the input, so only
        // an id that the workspace-scoped lookup returned is passed on.
        userPort.unsubscribe(ctx, input.aiWorkspaceId(), member.subscriptionId(), input.actor().id());
    }

    public record Input(ExecutionContext executionContext, User actor, String aiWorkspaceId, String subscriptionId) {}
}
