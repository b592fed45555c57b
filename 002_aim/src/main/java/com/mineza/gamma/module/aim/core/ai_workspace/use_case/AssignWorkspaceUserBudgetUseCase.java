/*
 * Moves an existing workspace member onto another budget. It checks that the workspace exists and
 * that the budget belongs to it, finds the member by subscription id within that workspace, and
 * asks the user port to assign the budget. It returns the member as the port gives it back.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceBudgetValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceUserNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

@UseCase
@RequiredArgsConstructor
public class AssignWorkspaceUserBudgetUseCase {

    private final AiWorkspaceBudgetValidationDomainService budgetValidation;
    private final AiWorkspaceUserPort userPort;

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        budgetValidation.requireWorkspaceExists(ctx, input.aiWorkspaceId());
        budgetValidation.requireBudgetBelongsToWorkspace(
            ctx,
            input.actor(),
            input.aiWorkspaceId(),
            input.budgetId()
        );
        // An unknown subscription id, or one not in this workspace, throws
        // WorkspaceUserNotFoundException before any write.
        WorkspaceUser member = userPort
            .findBySubscriptionId(ctx, input.aiWorkspaceId(), input.subscriptionId())
            .orElseThrow(() -> new WorkspaceUserNotFoundException(input.subscriptionId()));
        // The subscription and user ids are taken from the stored member, not the input. The
        // actor's id is passed as the one making the change.
        WorkspaceUser moved = userPort.assignBudget(
            ctx,
            member.subscriptionId(),
            input.budgetId(),
            member.userId(),
            input.actor().id()
        );
        return new Output(moved);
    }

    public record Input(
        ExecutionContext executionContext,
        User actor,
        String aiWorkspaceId,
        String subscriptionId,
        String budgetId
    ) {}

    public record Output(WorkspaceUser user) {}
}
