/*
 * Holds two static guards that the policy use cases call before writing. One rejects text the
 * validator reports problems for, and the other loads a policy or fails with not-found; both throw
 * instead of returning a status.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.api.AuthzPolicyTextValidator;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;
import com.mineza.gamma.authorization.service.exception.AuthzPolicyNotFoundException;

import java.util.List;

/** Checks shared by the policy use cases. */
final class PolicyTexts {

    private PolicyTexts() {}

    static void requireParses(AuthzPolicyTextValidator validator, String policyText) {
        List<String> problems = validator.problems(policyText);
        // An empty problem list means the text parses; otherwise every problem is joined with ";
        // ", so problems [a, b] give "policyText does not parse: a; b".
        if (!problems.isEmpty()) {
            throw new AuthzInvalidArgumentException("policyText does not parse: " + String.join("; ", problems));
        }
    }

    static AuthzPolicy require(AuthzPolicyRepository repository, String environmentId, String id) {
        return repository.findById(environmentId, id).orElseThrow(() -> new AuthzPolicyNotFoundException(environmentId, id));
    }
}
