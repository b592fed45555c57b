/*
 * Builds the failure raised when undoing a half-finished workspace change itself failed, in three
 * cases: a budget's unpublished plan left behind, a new member's application left unarchived, and
 * a membership duplicated by a concurrent request left open. Each static factory writes the
 * workspace id and the leftover's id into a fixed sentence and keeps the given RuntimeException as
 * the cause.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.exception;

import io.gravitee.apim.core.exception.TechnicalDomainException;

/**
 * Raised when a partly built change could not be undone, so something is left behind in the workspace.
 * The message always names the step that, taken by hand, puts things right.
 */
public class AiWorkspaceLeftoverNotRemovedException extends TechnicalDomainException {

    /**
     * Private, so the three factories below are the only way to build one and every message
     * follows their wording.
     */
    private AiWorkspaceLeftoverNotRemovedException(final String message, final RuntimeException cause) {
        super(message, cause);
    }

    public static AiWorkspaceLeftoverNotRemovedException stagingPlanNotDeleted(
        final String aiWorkspaceId,
        final String planId,
        final RuntimeException cause
    ) {
        return new AiWorkspaceLeftoverNotRemovedException(
            "Creating a budget in AI Workspace " +
            aiWorkspaceId +
            " failed, and its unpublished plan " +
            planId +
            " could not be deleted; delete that budget from the workspace, then create the budget again.",
            cause
        );
    }

    /**
     * The application id is the one created for the member being added.
     */
    public static AiWorkspaceLeftoverNotRemovedException applicationNotArchived(
        final String aiWorkspaceId,
        final String applicationId,
        final RuntimeException cause
    ) {
        return new AiWorkspaceLeftoverNotRemovedException(
            "Adding a member to AI Workspace " +
            aiWorkspaceId +
            " failed, and the application " +
            applicationId +
            " created for them could not be archived; delete that application, then add the member again.",
            cause
        );
    }

    /**
     * The subscriptionId appears twice in the message: once as the membership that stayed, and
     * once in the instruction to close it.
     */
    public static AiWorkspaceLeftoverNotRemovedException membershipNotUndone(
        final String aiWorkspaceId,
        final String subscriptionId,
        final RuntimeException cause
    ) {
        return new AiWorkspaceLeftoverNotRemovedException(
            "Another request added the same member to AI Workspace " +
            aiWorkspaceId +
            " at the same time, and this request's membership " +
            subscriptionId +
            " could not be undone; close subscription " +
            subscriptionId +
            " so the member holds one membership.",
            cause
        );
    }
}
