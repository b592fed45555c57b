/*
 * Looks up one policy by id within an environment and passes both keys straight to the repository.
 */
package com.mineza.gamma.authorization.core.policy.use_case;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicy;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Optional;

@UseCase
@AllArgsConstructor
public class GetAuthzPolicyUseCase {

    private final AuthzPolicyRepository repository;

    public record Input(String environmentId, String id) {}

    public record Output(Optional<AuthzPolicy> policy) {}

    public Output execute(Input input) {
        // An absent policy gives an empty Optional rather than an error, unlike
        // PolicyTexts.require, which throws AuthzPolicyNotFoundException.
        return new Output(repository.findById(input.environmentId(), input.id()));
    }
}
