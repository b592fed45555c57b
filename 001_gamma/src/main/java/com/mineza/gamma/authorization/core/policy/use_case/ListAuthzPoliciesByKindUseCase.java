/*
 * Lists every policy of one kind in an environment by delegating to the repository's findByKind
 * and wrapping the list in Output.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

@UseCase
@AllArgsConstructor
public class ListAuthzPoliciesByKindUseCase {

    private final AuthzPolicyRepository repository;

    public record Input(String environmentId, AuthzPolicyKind kind) {}

    public record Output(List<AuthzPolicy> policies) {}

    public Output execute(Input input) {
        // Ordering and the empty result are whatever findByKind returns; nothing is sorted or
        // filtered here.
        return new Output(repository.findByKind(input.environmentId(), input.kind()));
    }
}
