/*
 * Reports whether a workspace name can be used and, if not, why; the factories fix which fields
 * each outcome sets.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import org.jspecify.annotations.Nullable;

public record AiWorkspaceNameVerification(
    String name,
    @Nullable String contextPath,
    @Nullable String entityId,
    boolean available,
    @Nullable Refusal refusal,
    @Nullable String holderId,
    @Nullable String unavailableReason
) {
    public enum Refusal {
        NAME_TAKEN,
        CONTEXT_PATH_CLAIMED,
        CONTEXT_PATH_REFUSED,
        PROXY_ID_TAKEN,
        NO_IDENTIFIER,
    }

    /**
     * The only outcome with available set to true; refusal, holder and reason stay null.
     */
    public static AiWorkspaceNameVerification available(String name, String contextPath, String entityId) {
        return new AiWorkspaceNameVerification(name, contextPath, entityId, true, null, null, null);
    }

    /**
     * The only refusal that names who holds the conflict; the caller chooses the refusal kind.
     */
    public static AiWorkspaceNameVerification taken(String name, String contextPath, String entityId, Refusal refusal, String holderId, String reason) {
        return new AiWorkspaceNameVerification(name, contextPath, entityId, false, refusal, holderId, reason);
    }

    /**
     * Always refuses with CONTEXT_PATH_CLAIMED and names no holder.
     */
    public static AiWorkspaceNameVerification claimed(String name, String contextPath, String entityId, String reason) {
        return new AiWorkspaceNameVerification(name, contextPath, entityId, false, Refusal.CONTEXT_PATH_CLAIMED, null, reason);
    }

    /**
     * A refusal with no holder, where the context path and entity id may also be null.
     */
    public static AiWorkspaceNameVerification unavailable(String name, @Nullable String contextPath, @Nullable String entityId, Refusal refusal, String reason) {
        return new AiWorkspaceNameVerification(name, contextPath, entityId, false, refusal, null, reason);
    }
}
