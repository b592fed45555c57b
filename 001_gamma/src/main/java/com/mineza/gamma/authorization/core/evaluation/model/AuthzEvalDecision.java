/*
 * Holds the engine's outcome for one query; error builds an undecided answer that carries one
 * message.
 */
package com.mineza.gamma.authorization.core.evaluation.model;

import java.util.List;
import java.util.Set;

/**
 * The answer to one query.
 *
 * @param decision PERMIT, FORBID, or null when the query could not be decided
 * @param reasons  the policies that decided it
 */
public record AuthzEvalDecision(String decision, Set<String> reasons, List<String> errors) {
    /**
     * Null decision, empty reasons and a single-item error list; List.of throws if the message is
     * null.
     */
    public static AuthzEvalDecision error(String message) {
        return new AuthzEvalDecision(null, Set.of(), List.of(message));
    }
}
