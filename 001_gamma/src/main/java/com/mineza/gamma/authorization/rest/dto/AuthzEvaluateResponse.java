/*
 * Response body wrapping the evaluation decisions.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalDecision;

import java.util.List;

public record AuthzEvaluateResponse(List<AuthzEvalDecision> decisions) {
    /**
     * The list is kept as given, neither copied nor reordered.
     */
    public static AuthzEvaluateResponse from(List<AuthzEvalDecision> decisions) {
        return new AuthzEvaluateResponse(decisions);
    }
}
