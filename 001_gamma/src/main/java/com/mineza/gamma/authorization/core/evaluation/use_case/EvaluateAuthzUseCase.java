/*
 * Loads every policy of the environment and keeps the deployed ones, plus drafts when
 * includeDrafts is set. Those policies, the active entities and the queries then go to the
 * decision engine in a single call. Disabled policies are never passed to the engine, and drafts
 * are passed only on request.
 */
package com.mineza.gamma.authorization.core.evaluation.use_case;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalDecision;
import com.mineza.gamma.authorization.core.evaluation.model.AuthzEvalQuery;
import com.mineza.gamma.authorization.core.evaluation.service_provider.AuthzDecisionEngine;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;

import io.gravitee.apim.core.UseCase;

import java.util.List;

import lombok.AllArgsConstructor;

/** Evaluates queries against the active entities and the deployed policies (drafts too when asked). */
@UseCase
@AllArgsConstructor
public class EvaluateAuthzUseCase {

    private final AuthzPolicyRepository policyRepository;
    private final AuthzEntityRepository entityRepository;
    private final AuthzDecisionEngine engine;

    public record Input(String environmentId, boolean includeDrafts, List<AuthzEvalQuery> queries) {}

    public record Output(List<AuthzEvalDecision> decisions) {}

    public Output execute(Input input) {
        // Example: stored statuses DRAFT, DEPLOYED, DISABLED give [DEPLOYED] when includeDrafts is
        // false and [DRAFT, DEPLOYED] when it is true, kept in repository order.
        List<AuthzPolicy> policies = policyRepository.findAll(input.environmentId()).stream()
            .filter(p -> p.status() == AuthzPolicyStatus.DEPLOYED || (input.includeDrafts() && p.status() == AuthzPolicyStatus.DRAFT))
            .toList();
        return new Output(engine.evaluate(entityRepository.findAllActive(input.environmentId()), policies, input.queries()));
    }
}
