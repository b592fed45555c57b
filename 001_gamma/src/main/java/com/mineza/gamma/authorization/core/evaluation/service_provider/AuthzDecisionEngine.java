/*
 * The contract that EvaluateAuthzUseCase calls once per request, passing the filtered entities and
 * policies.
 */
package com.mineza.gamma.authorization.core.evaluation.service_provider;

import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalDecision;
import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalQuery;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.domain.AuthzEntity;

import java.util.List;

/** Answers queries against a set of entities and policies, one decision per query in order. */
public interface AuthzDecisionEngine {
    /**
     * Results match queries by position: decision i answers query i.
     */
    List<AuthzEvalDecision> evaluate(List<AuthzEntity> entities, List<AuthzPolicy> policies, List<AuthzEvalQuery> queries);
}
