/*
 * Adds a user to an AI workspace under one of its budgets. After the workspace and budget checks,
 * it resolves the user id and rejects an existing member. It then reuses the user's application or
 * creates one, and subscribes it with the budget. If the subscribe throws, an application created
 * by this call is archived before the failure is rethrown. A final check finds any earlier
 * membership made by a concurrent add, undoes this one and throws a conflict. If any undo step
 * fails, AiWorkspaceLeftoverNotRemovedException is thrown instead, carrying the original failure
 * as cause and the undo failure as suppressed.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.use_case;

import com.mineza.gamma.module.aim.core.ai_workspace.domain_service.AiWorkspaceBudgetValidationDomainService;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceLeftoverNotRemovedException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.UserAlreadyInWorkspaceException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceIdentityResolverPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;
import com.mineza.gamma.module.aim.core.identity.model.User;

import io.gravitee.apim.core.UseCase;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

@UseCase
@RequiredArgsConstructor
public class AddWorkspaceUserUseCase {

    private static final Logger log = NodeLoggerFactory.getLogger(AddWorkspaceUserUseCase.class);

    private final AiWorkspaceBudgetValidationDomainService budgetValidation;
    private final AiWorkspaceUserPort userPort;
    private final AiWorkspaceIdentityResolverPort identityResolver;

    public Output execute(Input input) {
        ExecutionContext ctx = input.executionContext();
        // Both budget checks run before any identity lookup or write, so a wrong workspace or a
        // foreign budget leaves nothing behind.
        budgetValidation.requireWorkspaceExists(ctx, input.aiWorkspaceId());
        budgetValidation.requireBudgetBelongsToWorkspace(
            ctx,
            input.actor(),
            input.aiWorkspaceId(),
            input.budgetId()
        );

        // Resolve the user id first and reject an account that is already a member.
        String userId = identityResolver.resolveUserId(ctx, input.userId(), input.reference());
        requireNotAlreadyMember(ctx, input.aiWorkspaceId(), userId);
        // An application the user already has for this workspace is reused. Otherwise a new one is
        // created for the user, and only that case counts as created by this call.
        Optional<String> existingApplicationId = userPort.findApplication(ctx, input.aiWorkspaceId(), userId);
        String applicationId = existingApplicationId.orElseGet(() -> userPort.createApplication(ctx, userId));
        WorkspaceUser user;
        try {
            user = userPort.subscribe(ctx, input.aiWorkspaceId(), input.budgetId(), applicationId, userId, input.actor().id());
        } catch (RuntimeException subscribeFailure) {
            // Archive the application created above if the subscribe failed.
            if (existingApplicationId.isEmpty()) {
                // A reused application is left alone, since it existed before this call. Only an
                // application created here is archived.
                archiveCreatedApplication(ctx, input.aiWorkspaceId(), applicationId, subscribeFailure);
            }
            throw subscribeFailure;
        }
        // existingApplicationId.isEmpty() tells the race check whether this call created the
        // application, and that decides how the extra membership is undone.
        keepOnlyTheFirstMembership(ctx, input, userId, user, existingApplicationId.isEmpty());
        return new Output(user);
    }

    /**
     * The membership precondition catches a sequential duplicate, but two concurrent adds can
     * both pass it. If the user's first membership in the workspace is not the one just added,
     * this add lost the race: undo it and report the conflict.
     */
    private void keepOnlyTheFirstMembership(ExecutionContext ctx, Input input, String userId,
                                            WorkspaceUser added, boolean applicationCreated) {
        // The first id in this list is taken as the winning membership. The check relies on the
        // order the port returns.
        List<String> memberships = userPort.findMembershipIds(ctx, input.aiWorkspaceId(), userId);
        // An empty list, or a first id equal to the new subscription, means this add stands. For
        // example, ids [s1, s2] with s2 just added means another add made s1 first, so s2 must go.
        if (memberships.isEmpty() || memberships.getFirst().equals(added.subscriptionId())) {
            return;
        }
        var conflict = new UserAlreadyInWorkspaceException(userId, input.aiWorkspaceId());
        try {
            // An application created here is archived as a whole. A reused application stays, so
            // only the new subscription is unsubscribed.
            if (applicationCreated) {
                userPort.archiveApplication(ctx, added.applicationId());
            } else {
                userPort.unsubscribe(ctx, input.aiWorkspaceId(), added.subscriptionId(), input.actor().id());
            }
        } catch (RuntimeException undoFailure) {
            log.debug("Undoing membership {} of AI Workspace {} failed",
                added.subscriptionId(), input.aiWorkspaceId(), undoFailure);
            var leftBehind = AiWorkspaceLeftoverNotRemovedException.membershipNotUndone(
                input.aiWorkspaceId(), added.subscriptionId(), conflict);
            // The conflict is the cause and the undo failure is suppressed, so the caller sees
            // both the lost race and the failed cleanup.
            leftBehind.addSuppressed(undoFailure);
            throw leftBehind;
        }
        // Reached only after a successful undo, so a conflict here means no extra membership was
        // left.
        throw conflict;
    }

    private void archiveCreatedApplication(
        ExecutionContext ctx,
        String aiWorkspaceId,
        String applicationId,
        RuntimeException subscribeFailure
    ) {
        // Archiving is attempted once. If it fails, the subscribe failure becomes the cause of the
        // leftover exception, which replaces the plain rethrow in execute.
        try {
            userPort.archiveApplication(ctx, applicationId);
        } catch (RuntimeException archiveFailure) {
            log.debug(
                "Archiving application {} after a failed subscribe to AI Workspace {} failed",
                applicationId,
                aiWorkspaceId,
                archiveFailure
            );
            var leftBehind = AiWorkspaceLeftoverNotRemovedException.applicationNotArchived(
                aiWorkspaceId,
                applicationId,
                subscribeFailure
            );
            leftBehind.addSuppressed(archiveFailure);
            throw leftBehind;
        }
    }

    private void requireNotAlreadyMember(ExecutionContext ctx, String aiWorkspaceId, String userId) {
        if (userPort.isAlreadyMember(ctx, aiWorkspaceId, userId)) {
            throw new UserAlreadyInWorkspaceException(userId, aiWorkspaceId);
        }
    }

    /**
     * userId and reference may each be null. Both go to the identity resolver, which returns the
     * single user id used by every later step.
     */
    public record Input(
        ExecutionContext executionContext,
        User actor,
        String aiWorkspaceId,
        @Nullable String userId,
        @Nullable String reference,
        String budgetId
    ) {}

    public record Output(WorkspaceUser user) {}
}
